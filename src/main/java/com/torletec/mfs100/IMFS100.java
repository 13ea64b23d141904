/*
 * Callbacks for an MFS100 wrapper: permission refusal, connection result, capture result or error,
 * and device removal.
 */
package com.torletec.mfs100;

public interface IMFS100
{
	public void onMFS100PermissionDevice();
	public void onMFS100CaptureCompleted(byte[] isoTemplate);
	public void onMFS100CaptureError(String error);
	public void onMFS100DeviceConnected();
	public void onMFS100DeviceConnectError(String error);
	public void onMFS100DeviceRemoved();
}
