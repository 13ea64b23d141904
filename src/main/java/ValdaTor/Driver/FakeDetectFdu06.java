package ValdaTor.Driver;

public class FakeDetectFdu06 {
    public long initialize(ISensor sensor, int deviceModel, int cmosType, int imageWidth, int imageHeight, int level, byte[] serialNumber, boolean b) { return 0; }
    public boolean IsLinedImage(int width, int height, byte[] frame) { return false; }
    public void close() { }
}
