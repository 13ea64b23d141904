/*
 * Callbacks a Valdator wrapper uses for connection result, permission refusal, and capture bytes
 * or error.
 */
package com.torletec.valdator;

public interface IValdator
{
	public void onDeviceConnected();
	public void onDeviceConnectError(String error);
	public void onPermissionDevice();
	public void onCaptureCompleted(byte[] isoTemplate);
	public void onCaptureError(String error);
}
