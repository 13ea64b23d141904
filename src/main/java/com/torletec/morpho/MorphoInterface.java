package com.torletec.morpho;

import android.content.Context;

public class MorphoInterface
{
	public void initialize(Context context, IMorpho iface, String licenseKey) throws Exception { throw new Exception("TODO"); }
	public String getDeviceDescription() { return null; }
	public String getDeviceSerialNumber() { return null; }
	public boolean isLockedDevice() throws Exception { throw new Exception("TODO"); }
	public boolean isRegistered() { return false; }
	public boolean Register(String license) { return false; }
	public boolean Unregister(String license) { return false; }
	public void unInitialize() { }
}
