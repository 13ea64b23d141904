/*
 * Stand-in for the ValdaTor FDU06 fingerprint sensor (the Hamster Pro 20, or the HU20 that is
 * locked with a password), under Robolectric: answers the control requests of ValdaTor.Driver from
 * its own state (image sensor registers, reset, dump, image sending, live finger, serial number,
 * LED, firmware version, device descriptor, SEEPROM) and serves 640x480 frames by bulk IN: a ridge
 * pattern with small breaks while a finger is on it, a flat frame otherwise. Its SEEPROM holds the
 * firmware data block at 0x2000 (window 0,0,640,480, exposure 700, checksum) and, on the HU20,
 * the password at 0x2100. Unknown requests fail (-1).
 */
package com.brivinex.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;
import java.util.Arrays;

public class Fdu06Sensor implements FakeUsbDeviceConnectionShadow.DeviceSide {
  public static final int HAMSTER_PRO_20_VENDOR_ID = 0x1162;
  public static final int HU20_VENDOR_ID = 0x1163;
  public static final int PRODUCT_ID = 0x2201;
  private static final int FIRMWARE_VERSION = 0x2210;
  private static final int WIDTH = 640;
  private static final int HEIGHT = 480;
  private static final byte[] RIDGES = ridges();
  private static final byte[] FLAT = new byte[WIDTH * HEIGHT];

  static {
    Arrays.fill(FLAT, (byte) 0xE0);
  }

  /** The plugged-in device, for UsbHost.unplug. */
  public UsbDevice device;
  private final int vendorId;
  private final byte[] serial;
  private final byte[] registers = new byte[256];
  private final byte[] seeprom = new byte[0x10000];
  private volatile boolean finger;
  private boolean led;
  private byte[] frame;
  private int sent;

  private Fdu06Sensor(int vendorId, String serial) {
    this.vendorId = vendorId;
    this.serial = Arrays.copyOf(serial.getBytes(), 16);
    Arrays.fill(seeprom, (byte) 0xFF);
    int[] words = {0, 0, WIDTH, HEIGHT, 700, 0, 0};
    int sum = 0;
    for (int i = 0; i < 14; i++) {
      seeprom[0x2000 + i] = (byte) (words[i / 2] >> (i % 2 * 8));
      sum += seeprom[0x2000 + i] & 0xFF;
    }
    seeprom[0x200E] = (byte) sum;
    seeprom[0x200F] = (byte) (sum >> 8);
  }

  /** Plugs in an HU20 (locked: its password is the server's "valdator" key) or a Hamster Pro 20. */
  public static Fdu06Sensor plug(String serial, boolean locked, boolean hasPermission) throws IOException {
    Fdu06Sensor sensor = new Fdu06Sensor(locked ? HU20_VENDOR_ID : HAMSTER_PRO_20_VENDOR_ID, serial);
    if (locked) {
      byte[] password = OperatorServer.key("valdator");
      System.arraycopy(password, 0, sensor.seeprom, 0x2100, password.length);
    }
    sensor.device = UsbHost.plug(sensor.vendorId, PRODUCT_ID, serial, sensor, hasPermission);
    return sensor;
  }

  /** A finger is put on the sensor (true) or taken off. */
  public void finger(boolean on) {
    finger = on;
  }

  /** The value last written to an image sensor register. */
  public synchronized int register(int address) {
    return registers[address] & 0xFF;
  }

  /** The LED is on. */
  public synchronized boolean led() {
    return led;
  }

  @Override
  public synchronized int onControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
    switch (requestType << 8 | request) {
      case 0x4022: // I2C write to the image sensor (device id 0x33): one register
        if (value != 0x33 || length != 1) {
          return -1;
        }
        registers[index & 0xFF] = buffer[offset];
        return 1;
      case 0x4014: // reset the imager
        Arrays.fill(registers, (byte) 0);
        frame = null;
        return 0;
      case 0x4001: // start sending images
      case 0x4003: // start a dump read
        frame = finger ? RIDGES : FLAT;
        sent = 0;
        return 0;
      case 0x4002: // stop sending images
      case 0x4005: // dump the frame being taken
        frame = null;
        return 0;
      case 0x400C: // LED
        led = value != 0;
        return 0;
      case 0xC016: // live finger: 0 finger, 1 none
        return answer(new byte[] {(byte) (finger ? 0 : 1), 0, 0, 0}, buffer, offset, length);
      case 0xC00A: // serial number
        return answer(serial, buffer, offset, length);
      case 0xC00B: // firmware version
        return answer(new byte[] {(byte) FIRMWARE_VERSION, (byte) (FIRMWARE_VERSION >> 8)}, buffer, offset, length);
      case 0x8006: // GET_DESCRIPTOR: the device descriptor only
        if (value != 0x0100) {
          return -1;
        }
        return answer(new byte[] {18, 1, 0, 2, (byte) 0xFF, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
            (byte) PRODUCT_ID, (byte) (PRODUCT_ID >> 8), (byte) FIRMWARE_VERSION, (byte) (FIRMWARE_VERSION >> 8),
            1, 2, 3, 1}, buffer, offset, length);
      case 0x4008: // SEEPROM write
        System.arraycopy(buffer, offset, seeprom, index, length);
        return length;
      case 0xC008: // SEEPROM read
      case 0xC009: // memory read
        System.arraycopy(seeprom, index, buffer, offset, length);
        return length;
      default:
        return -1;
    }
  }

  private static int answer(byte[] data, byte[] buffer, int offset, int length) {
    int count = Math.min(data.length, length);
    System.arraycopy(data, 0, buffer, offset, count);
    return count;
  }

  @Override
  public int onBulkOut(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
    return -1;
  }

  /** Frames follow one another while sending: the one in progress, then a new one. */
  @Override
  public synchronized int onBulkIn(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
    if (frame == null) {
      return -1;
    }
    if (sent == frame.length) {
      frame = finger ? RIDGES : FLAT;
      sent = 0;
    }
    int count = Math.min(length, frame.length - sent);
    System.arraycopy(frame, sent, buffer, offset, count);
    sent += count;
    return count;
  }

  /** Dark rings around the middle, 9 pixels apart, broken by a light 12-pixel square every 40. */
  private static byte[] ridges() {
    byte[] ridges = new byte[WIDTH * HEIGHT];
    for (int y = 0; y < HEIGHT; y++) {
      for (int x = 0; x < WIDTH; x++) {
        double r = Math.hypot(x - WIDTH / 2, (y - HEIGHT / 2) * 1.2);
        boolean gap = (x + 7 * (y / 40)) % 40 < 12 && y % 40 < 12;
        ridges[y * WIDTH + x] = (byte) (gap ? 220 : 128 + 90 * Math.cos(2 * Math.PI * r / 9));
      }
    }
    return ridges;
  }
}
