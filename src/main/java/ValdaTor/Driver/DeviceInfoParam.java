/*
 * Device details that ISensor.getDeviceInfo fills in; JSGFPLib reads the serial number and image
 * size from it.
 */
package ValdaTor.Driver;

public class DeviceInfoParam {
    public int deviceID;
    public byte[] deviceSN = new byte[16];
    public int comPort;
    public int comSpeed;
    public int imageWidth;
    public int imageHeight;
    public int contrast;
    public int brightness;
    public int gain;
    public int imageDPI;
    public int FWVersion;
}
