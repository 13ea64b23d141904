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

    public void setSGUsbInterface(SGUsbInterface usbInterface) { m_UsbInterface = usbInterface; }
    public SGUsbInterface getSGUsbInterface() { return m_UsbInterface; }
    protected long getFirmwareVersion() { return 0; }
    protected long getDeviceDescriptor(USBDeviceDescriptor descriptor) { return 0; }
    protected long vxdReadSerialNum(byte[] serialNumber) { return 0; }
    public long setLedOnEx(boolean on) { return 0; }
    protected long vxdStopSendingImage() { return 0; }
}
