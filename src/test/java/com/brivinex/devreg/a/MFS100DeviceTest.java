/*
 * Tests MFS100Device directly, recording its reports on a Screen. plug locks a serial to the
 * Base64 mfs100 key, attaches the reader with or without USB permission, and returns the key.
 * Connect returns true whenever a reader is attached, even with a wrong key, and reports success
 * or failure only through the Screen. With nothing attached it returns false.
 */
package com.brivinex.devreg.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.brivinex.TestSupport.Screen;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.stubs.UsbHost;
import com.mantra.mfs100.MFS100;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MFS100DeviceTest {
  private final Screen screen = new Screen();
  /**
   * JUnit builds a new test object for each test, so every test starts with a fresh Screen and
   * MFS100Device.
   */
  private final MFS100Device device = new MFS100Device(RuntimeEnvironment.getApplication(), screen);

  private static String plug(String serial, boolean hasPermission) throws Exception {
    String key = Base64.encodeToString(OperatorServer.key("mfs100"), Base64.NO_WRAP);
    MFS100.Lock(serial, key);
    UsbHost.plug(MFS100.VENDOR_ID, MFS100.PRODUCT_ID, serial, null, hasPermission);
    return key;
  }

  @Test
  public void connectWithTheDevicesKeyReportsMakeAndSerial() throws Exception {
    assertTrue(device.Connect(plug("M100A1", true)));
    assertEquals("Mantra MFS100", screen.make);
    assertEquals("M100A1", screen.serial);
  }

  @Test
  public void wrongKeyReportsTheSdkError() throws Exception {
    plug("M100A2", true);
    // Any key other than the lock key: Connect still returns true and the SDK's message reaches
    // the screen.
    assertTrue(device.Connect("d3Jvbmc="));
    assertEquals("Invalid key for this MFS100", screen.error);
    // No device info is reported on failure.
    assertNull(screen.serial);
  }

  @Test
  public void permissionIsAskedRefusedOrGranted() throws Exception {
    String key = plug("M100A3", false);
    assertTrue(device.Connect(key));
    UsbHost.answerPermission(false);
    // A refused permission reaches the screen as this message.
    assertEquals("Permission denied!", screen.error);

    // Releases the first instance so the next one is not refused as in use.
    device.CloseDevice();
    MFS100Device again = new MFS100Device(RuntimeEnvironment.getApplication(), screen);
    again.Connect(key);
    UsbHost.answerPermission(true);
    assertEquals("M100A3", screen.serial);
  }

  @Test
  public void noDeviceConnectReturnsFalse() {
    // Nothing plugged, so Connect fails without reporting.
    assertFalse(device.Connect("a2V5"));
  }

  @Test
  public void closeDeviceReleasesItForTheNextUser() throws Exception {
    String key = plug("M100A4", true);
    device.Connect(key);
    new MFS100Device(RuntimeEnvironment.getApplication(), screen).Connect(key);
    // A second instance is refused while the first still holds the reader.
    assertEquals("MFS100 is in use", screen.error);

    device.CloseDevice();
    // Cleared so the check below proves a new report, not the first connect's.
    screen.serial = null;
    device.Connect(key);
    assertEquals("M100A4", screen.serial);
  }
}
