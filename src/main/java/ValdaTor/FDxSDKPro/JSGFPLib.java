package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class JSGFPLib {
	public JSGFPLib(UsbManager usbManager) { }
	public long Init(long devName) { return 2; }
	public UsbDevice GetUsbDevice() { return null; }
	public long OpenDevice(long devId, byte[] password) { return 2; }
	public long GetDeviceInfo(SGDeviceInfoParam info) { return 2; }
	public long GetImageEx(byte[] buffer, long timeout, long quality) { return 2; }
	public long SetTemplateFormat(short format) { return 2; }
	public long GetMaxTemplateSize(int[] size) { return 2; }
	public long CreateTemplate(SGFingerInfo fingerInfo, byte[] image, byte[] template) { return 2; }
	public long GetTemplateSize(byte[] template, int[] size) { return 2; }
	public long SetLedOn(boolean on) { return 2; }
	public long ResetPassword(byte[] oldPassword, byte[] newPassword) { return 2; }
	public boolean DeviceIsRegistered() { return false; }
	public long RegisterDevice() { return 2; }
	public long UnRegisterDevice() { return 2; }
	public long CloseDevice() { return 0; }
	public long Close() { return 0; }
}
