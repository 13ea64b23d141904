package com.torletec.valdator;

import android.app.PendingIntent;
import android.content.Context;

public class ValdatorDeviceSearch {
	public static boolean isDeviceConnected(Context context) { return false; }
	public static boolean hasUsbPermission(Context context) { return false; }
	public static void requestUsbPermission(Context context, PendingIntent intent) { }
	public static boolean isLockedDeviceConnected() { return false; }
}
