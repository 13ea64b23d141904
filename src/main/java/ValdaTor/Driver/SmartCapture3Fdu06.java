package ValdaTor.Driver;

public class SmartCapture3Fdu06 {
    public static class SMART_CAPTURE3_DETAIL {
        public int size;
        public int version;
        public long capture_speed;
        public int num_of_brightnesses;
        public int[] brightnesses = new int[11];
        public int image_width;
        public int image_height;
        public int image_size;
        public int num_of_images;
        public byte[] images;
        public static int length() { return 0; }
    }
    public SmartCapture3Fdu06(FakeDetectFdu06 fakeDetector, SMART_CAPTURE3_DETAIL details) { }
    public void Start(int fakeDetectionLevel, boolean bUseDCapture) { }
    public long GetImage(byte[] buffer, int fakeDetectionLevel, int brightness, long exposure, boolean bCheckFinger, boolean bModify, boolean bSmartCapture) { return 2; }
    public void End() { }
    public void close() { }
}
