package ValdaTor.FDxSDKPro;

public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
	public byte[] deviceSN() { return new byte[0]; }
}
