package ValdaTor.Driver;

public class FakeDetectFdu06 {
    ISensor m_pSensor;

    public long initialize(ISensor sensor, int deviceModel, int cmosType, int imageWidth, int imageHeight, int level, byte[] serialNumber, boolean b) {
        m_pSensor = sensor;
        return 0;
    }

    /** A lined frame has rows of one tone each, in exactly two tones; a real frame does not. */
    public boolean IsLinedImage(int width, int height, byte[] frame) {
        byte first = frame[0];
        byte second = first;
        for (int y = 0; y < height; y++) {
            byte tone = frame[y * width];
            for (int x = 1; x < width; x++) {
                if (frame[y * width + x] != tone) return false;
            }
            if (tone != first) {
                if (second != first && tone != second) return false;
                second = tone;
            }
        }
        return second != first;
    }

    public void close() {
        m_pSensor = null;
    }
}
