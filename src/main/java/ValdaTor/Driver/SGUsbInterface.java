package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class SGUsbInterface {
    public SGUsbInterface(UsbManager usbManager, UsbDevice device) { }
    public long fduUSBInitialize() { return 2; }
    public long fduUSBControlMessage(int requestType, int request, int value, int index, byte[] data, int length) { return 2; }
    public long fduUSBBulkRead(int length, byte[] buffer) { return -1; }
    public void fduUSBCloseValdaTor() { }
    public UsbDevice getDevice() { return null; }
}
