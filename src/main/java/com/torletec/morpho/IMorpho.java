/*
 * Callbacks MorphoInterface uses for permission refusal and connection result, plus capture bytes
 * or error.
 */
package com.torletec.morpho;

public interface IMorpho
{
	public void onMorphoPermissionDevice();
	public void onMorphoCaptureCompleted(byte[] isoTemplate);
	public void onMorphoCaptureError(String error);
	public void onMorphoDeviceConnected();
	public void onMorphoDeviceConnectError(String error);
}
