package ValdaTor.Driver;

public abstract class ISensor {
    protected long m_ErrorCode;
    protected boolean m_UseSensor_LED;
    private SGUsbInterface m_UsbInterface;

    public abstract long close();
    protected abstract long vxdSetExposureByCommand(long exposureLine);
    public abstract long getDeviceInfo(DeviceInfoParam pInfo);
    public abstract long setExposureEx(long coarse, long fine);
    public abstract long setBrightnessEx(int brightness, boolean bUserSet);
    public abstract long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert);
    public abstract long captureImage(byte[] destImage, boolean bModify, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert);
    public abstract long openDevice(long deviceID);
    public abstract long closeDevice();
    public abstract long dumpFrame();
    public abstract long resetCMOSImager();
    public abstract long getImage(byte[] buffer);
    public abstract void writeData(byte addr, byte data);
    public abstract long getImageEx(byte[] buffer, long timeout, long dispWnd, long quality);
    public abstract long getStatusOfTouchChip(boolean[] pIsLiveFinger);
    public abstract long WriteFWData(byte[] fwData, int length, boolean isWrite);
    public abstract long WriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite);

    /** The library hands the device's USB interface in before openDevice. */
    public void setSGUsbInterface(SGUsbInterface usbInterface) { m_UsbInterface = usbInterface; }
    public SGUsbInterface getSGUsbInterface() { return m_UsbInterface; }

    /** Vendor request 0x0B (device-to-host) answers the firmware version in 2 bytes, low byte first. */
    protected long getFirmwareVersion() {
        byte[] data = new byte[2];
        if (m_UsbInterface.fduUSBControlMessage(0xC0, 0x0B, 0, 0, data, 2) != 0) return 0;
        return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
    }

    /** Standard GET_DESCRIPTOR of the 18-byte device descriptor; bcdDevice is at bytes 12-13. */
    protected long getDeviceDescriptor(USBDeviceDescriptor descriptor) {
        byte[] data = new byte[18];
        if (m_UsbInterface.fduUSBControlMessage(0x80, 0x06, 0x0100, 0, data, 18) != 0) return 0x2;
        descriptor.bcdDevice = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8);
        return 0;
    }

    /** Vendor request 0x0A (device-to-host) answers the serial number, padded with zeros. */
    protected long vxdReadSerialNum(byte[] serialNumber) {
        if (m_UsbInterface.fduUSBControlMessage(0xC0, 0x0A, 0, 0, serialNumber, serialNumber.length) != 0) return 0x2;
        return 0;
    }

    /** Vendor request 0x0C turns the sensor LED on (value 1) or off (value 0). */
    public long setLedOnEx(boolean on) {
        if (!m_UseSensor_LED) return 0;
        if (m_UsbInterface.fduUSBControlMessage(0x40, 0x0C, on ? 1 : 0, 0, null, 0) != 0) return 0x2;
        return 0;
    }

    /** Vendor request 0x02 ends the image sending that request 0x01 or 0x03 started. */
    protected long vxdStopSendingImage() {
        if (m_UsbInterface.fduUSBControlMessage(0x40, 0x02, 0, 0, null, 0) != 0) return 0x2;
        return 0;
    }
}
