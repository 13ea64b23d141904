/*
 * Drives Fdu06ISensor over an SGUsbInterface bound to a plugged Fdu06Sensor that already has USB
 * permission. Steps run in order: opening sets window and exposure registers, then the touch chip
 * reports the finger. Next come a full-frame capture and a cropped capture, register writes and
 * reads, and firmware-data writes and reads. The test then writes one byte over the firmware data
 * at address 0 and closes. A fresh sensor's openDevice then returns 2 and stops before measuring
 * exposure.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import com.brivinex.stubs.Fdu06Sensor;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Fdu06ISensorTest {
  @Test
  public void opensCapturesKeepsSettingsAndCloses() throws Exception {
    // Second flag false gives the unlocked model; the third grants USB permission, so openDevice
    // needs no permission answer.
    Fdu06Sensor device = Fdu06Sensor.plug("H5X12345678", false, true);
    UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    Fdu06ISensor sensor = new Fdu06ISensor();
    sensor.setSGUsbInterface(new SGUsbInterface(usbManager, device.device));
    assertEquals(0, sensor.openDevice(0));
    // The firmware data's window 0,0,640,480 and, for brightness 50, its exposure 700
    assertEquals(0x24, device.register(0xF0));
    assertEquals(0x80, device.register(0xF2));
    assertEquals(0xE3, device.register(0xF4));
    // Exposure is split big-endian over two registers: 700 = 0x02BC, so 0x30 holds 0x02 and 0x31
    // holds 0xBC.
    assertEquals(700, device.register(0x30) << 8 | device.register(0x31));

    device.finger(true);
    boolean[] finger = new boolean[1];
    assertEquals(0, sensor.getStatusOfTouchChip(finger));
    assertTrue(finger[0]);
    int[] width = new int[1];
    int[] height = new int[1];
    // Exactly one full 640 by 480 frame, the window set on open.
    byte[] frame = new byte[640 * 480];
    assertEquals(0, sensor.captureImage(frame, false, width, height, null));
    // Only the area is checked, not which of width and height is which.
    assertEquals(640 * 480, width[0] * height[0]);
    byte[] image = new byte[260 * 300];
    // true asks for the 260 by 300 crop.
    assertEquals(0, sensor.captureImage(image, true, width, height, null));
    assertEquals(260, width[0]);
    assertEquals(300, height[0]);
    // The crop's first row must be frame row 90, columns 190 to 449. That centres the window: (640
    // − 260) / 2 = 190 and (480 − 300) / 2 = 90.
    assertArrayEquals(Arrays.copyOfRange(frame, 90 * 640 + 190, 90 * 640 + 450), Arrays.copyOf(image, 260));
    // With the finger down getImageEx returns 0.
    assertEquals(0, sensor.getImageEx(image, 1000, 0, 50));
    device.finger(false);
    assertEquals(0, sensor.getStatusOfTouchChip(finger));
    assertFalse(finger[0]);
    // With the finger lifted it returns 0x36, which is 54, the number that starts the capture
    // error in ValdatorInterfaceTest.
    assertEquals(0x36, sensor.getImageEx(image, 500, 0, 50));

    sensor.writeData((byte) 0, (byte) 3);
    sensor.writeData((byte) 5, (byte) 0);
    // Each address keeps its own byte: 3 at 0 and 0 at 5 read back unchanged.
    assertEquals(3, sensor.readData((byte) 0));
    assertEquals(0, sensor.readData((byte) 5));

    byte[] data = {1, 2, 3};
    byte[] read = new byte[3];
    assertEquals(0, sensor.WriteFWData(0x200, data, 3, true));
    // The boolean picks write (true) or read (false), so reading 3 bytes at 0x200 returns what was
    // just written.
    assertEquals(0, sensor.WriteFWData(0x200, read, 3, false));
    assertArrayEquals(new byte[] {1, 2, 3}, read);

    assertEquals(0, sensor.WriteFWData(0, new byte[] {1}, 1, true)); // the firmware data's checksum fails
    // The bad write above still returned 0; the failure only shows on the next open.
    assertEquals(0, sensor.closeDevice());
    // After closeDevice the touch-chip query returns 2 instead of 0.
    assertEquals(2, sensor.getStatusOfTouchChip(finger));
    assertEquals(0, sensor.close());
    sensor = new Fdu06ISensor();
    sensor.setSGUsbInterface(new SGUsbInterface(usbManager, device.device));
    // Open returns 2, and the check after it expects 0x0514 = 1300 rather than the 700 measured on
    // the first open.
    assertEquals(2, sensor.openDevice(0));
    // It stopped at the firmware data: the exposure is still the reset value, not yet measured
    assertEquals(0x0514, device.register(0x30) << 8 | device.register(0x31));
  }
}
