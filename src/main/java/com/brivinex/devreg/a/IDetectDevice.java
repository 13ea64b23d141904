/*
 * Callback contract through which the device wrappers report either a connected reader's
 * description and serial number or an error message.
 */
package com.brivinex.devreg.a;

public interface IDetectDevice
{
	public void onDeviceInfo(String make, String serial);
	public void DeviceError(String errorMessage);
}
