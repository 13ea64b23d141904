package ValdaTor.Driver;

public class Fdu06FwData {
    public static class WINDOW { public int x; public int y; public int width; public int height; }
    public static class FW_DATA { public WINDOW window = new WINDOW(); public long exposure_time; }
    public Fdu06FwData(ISensor sensor, byte[] serialNumber, int maxTransferLength) { }
    public boolean Read(boolean[] pbChecksumOk, boolean bIgnoreChecksum) { return false; }
    public FW_DATA GetFwData() { return new FW_DATA(); }
    public byte[] GetFwDataInternalBuffer() { return new byte[0]; }
}
