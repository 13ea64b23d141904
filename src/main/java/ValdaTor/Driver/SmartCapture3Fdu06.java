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
        /** The packed record: the fixed fields (76 bytes) and the first byte of images. */
        public static int length() { return 77; }
    }

    private FakeDetectFdu06 m_pFakeDetector;

    public SmartCapture3Fdu06(FakeDetectFdu06 fakeDetector, SMART_CAPTURE3_DETAIL details) {
        m_pFakeDetector = fakeDetector;
    }

    public void Start(int fakeDetectionLevel, boolean bUseDCapture) { }

    /** One capture through the sensor that the fake detector was initialized with. */
    public long GetImage(byte[] buffer, int fakeDetectionLevel, int brightness, long exposure, boolean bCheckFinger, boolean bModify, boolean bSmartCapture) {
        return m_pFakeDetector.m_pSensor.captureImage(buffer, bModify, null, null, null);
    }

    public void End() { }

    public void close() {
        m_pFakeDetector = null;
    }
}
