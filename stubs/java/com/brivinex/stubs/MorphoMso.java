/*
 * Stand-in for a Morpho MSO fingerprint device on USB, under Robolectric. It takes SYNC...EN frames
 * ("SYNC", the ILV's length in 4 bytes little-endian, its complement, the ILV, "EN") on bulk OUT and
 * answers each with a frame of the same ILV id on bulk IN, whose V is a status byte (0 = OK) and
 * data. It answers the model and serial descriptors, the key check (KCV: whether it is a locked
 * device, whether it holds the register key), and the server stand-in's unlock and register key
 * frames (stubs/devicekeys.properties). A locked one answers descriptors only once its unlock frame
 * has been sent since it was plugged in. The register frame stores the key when it holds none and
 * erases it when it holds it. Anything else gets an error status.
 */
package com.brivinex.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MorphoMso implements FakeUsbDeviceConnectionShadow.DeviceSide {
  /** The vendor id is the one res/xml/device_filter.xml names. */
  private static final int VENDOR_ID = 0x225D;
  private static final int PRODUCT_ID = 0x0001;
  public static final String MODEL = "MSO stand-in";

  private static final int DESCRIPTOR = 0x05;
  private static final int KCV = 0xC6;
  private static final int ERROR = 0xFF;

  private final String serial;
  private final boolean locked;
  private final byte[] unlockKey = OperatorServer.key("morpho_unlock");
  private final byte[] registerKey = OperatorServer.key("morpho_register");
  private boolean unlocked;
  private boolean registered;
  private byte[] answer;

  public UsbDevice device;

  private MorphoMso(String serial, boolean locked) throws IOException {
    this.serial = serial;
    this.locked = locked;
  }

  /** Builds one, not registered, and plugs it in. */
  public static MorphoMso plug(String serial, boolean locked, boolean hasPermission) throws IOException {
    MorphoMso mso = new MorphoMso(serial, locked);
    mso.device = UsbHost.plug(VENDOR_ID, PRODUCT_ID, serial, mso, hasPermission);
    return mso;
  }

  @Override
  public int onControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
    return -1;
  }

  @Override
  public int onBulkOut(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
    byte[] frame = Arrays.copyOfRange(buffer, offset, offset + length);
    int id = frame[12] & 0xFF;
    int status = 0;
    byte[] data = {};
    if (Arrays.equals(frame, unlockKey)) {
      unlocked = true;
    } else if (Arrays.equals(frame, registerKey)) {
      registered = !registered;
    } else if (id == KCV) {
      data = new byte[] {(byte) (locked ? 1 : 0), (byte) (registered ? 1 : 0)};
    } else if (id == DESCRIPTOR && (!locked || unlocked) && (frame[15] & 0xFF) == 0xB8) {
      data = MODEL.getBytes(StandardCharsets.US_ASCII);
    } else if (id == DESCRIPTOR && (!locked || unlocked) && (frame[15] & 0xFF) == 0xBA) {
      data = serial.getBytes(StandardCharsets.US_ASCII);
    } else {
      status = ERROR;
    }
    int ilvLength = 4 + data.length;
    answer = ByteBuffer.allocate(14 + ilvLength).order(ByteOrder.LITTLE_ENDIAN)
        .put("SYNC".getBytes(StandardCharsets.US_ASCII)).putInt(ilvLength).putInt(~ilvLength)
        .put((byte) id).putShort((short) (1 + data.length)).put((byte) status).put(data)
        .put("EN".getBytes(StandardCharsets.US_ASCII)).array();
    return length;
  }

  /** The answer to the last frame, once; nothing (a timeout) after that. */
  @Override
  public int onBulkIn(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
    if (answer == null) {
      return -1;
    }
    int n = Math.min(length, answer.length);
    System.arraycopy(answer, 0, buffer, offset, n);
    answer = null;
    return n;
  }
}
