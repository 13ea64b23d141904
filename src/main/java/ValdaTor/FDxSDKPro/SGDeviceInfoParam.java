package ValdaTor.FDxSDKPro;

import java.util.Arrays;

public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
	byte[] deviceSN = new byte[16];

	/** The serial number without the zeros that pad it to 16 bytes. */
	public byte[] deviceSN() {
		int length = 0;
		while (length < deviceSN.length && deviceSN[length] != 0) {
			length++;
		}
		return Arrays.copyOf(deviceSN, length);
	}
}
