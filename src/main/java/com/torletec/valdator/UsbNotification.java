package com.torletec.valdator;

import android.content.Context;

public class UsbNotification {
	public static UsbNotification getInstance(Context context) { return new UsbNotification(); }
	public void createNotification(String text) { }
	public void cancelNofitications() { }
}
