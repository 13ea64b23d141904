package ValdaTor.Driver;

/**
 * The firmware data block at the start of the device's firmware data area (SEEPROM 0x2000): five
 * 16-bit little-endian words (frame window x, y, width, height and the exposure time), four
 * reserved bytes and a 16-bit checksum, the sum of the 14 bytes before it.
 */
public class Fdu06FwData {
    public static final int FW_DATA_SIZE = 16;

    public static class WINDOW { public int x; public int y; public int width; public int height; }
    public static class FW_DATA { public WINDOW window = new WINDOW(); public long exposure_time; }

    private final ISensor m_pSensor;
    private final byte[] m_buffer = new byte[FW_DATA_SIZE];
    private final FW_DATA m_fwData = new FW_DATA();

    public Fdu06FwData(ISensor sensor, byte[] serialNumber, int maxTransferLength) {
        m_pSensor = sensor;
    }

    /** Reads the block; false when the read fails or the checksum is wrong and not ignored. */
    public boolean Read(boolean[] pbChecksumOk, boolean bIgnoreChecksum) {
        if (m_pSensor.WriteFWData(m_buffer, FW_DATA_SIZE, false) != 0) return false;
        pbChecksumOk[0] = word(14) == checksum(m_buffer);
        if (!pbChecksumOk[0] && !bIgnoreChecksum) return false;
        m_fwData.window.x = word(0);
        m_fwData.window.y = word(2);
        m_fwData.window.width = word(4);
        m_fwData.window.height = word(6);
        m_fwData.exposure_time = word(8);
        return true;
    }

    private static int checksum(byte[] block) {
        int sum = 0;
        for (int i = 0; i < 14; i++) sum += block[i] & 0xFF;
        return sum & 0xFFFF;
    }

    private int word(int offset) {
        return (m_buffer[offset] & 0xFF) | ((m_buffer[offset + 1] & 0xFF) << 8);
    }

    public FW_DATA GetFwData() { return m_fwData; }
    public byte[] GetFwDataInternalBuffer() { return m_buffer; }
}
