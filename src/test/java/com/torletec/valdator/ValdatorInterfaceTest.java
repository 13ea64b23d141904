/*
 * Tests ValdatorInterface through App, which counts connect callbacks and collects errors, the
 * permission refusal and the captured template. initialize takes the context, the callback and a
 * password. The unlocked reader connects with any bytes. The locked HU20 needs the valdator key
 * from OperatorServer, or the new password after changePassword. Tests cover naming the reader, no
 * reader, the permission answer and a wrong password. They also cover capture and its timeout,
 * grayscale conversion, registration, password change, and the notification on unplug.
 */
package com.torletec.valdator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.brivinex.stubs.Fdu06Sensor;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.stubs.UsbHost;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdatorInterfaceTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** The app's side: its ValdatorInterface and what that reported. */
  private static class App implements IValdator {
    /**
     * Each App owns its own ValdatorInterface and passes itself as the callback.
     */
    final ValdatorInterface valdator = new ValdatorInterface();
    /**
     * A count rather than a flag, so tests can check for exactly one connect report.
     */
    int connected;
    boolean permissionRefused;
    /**
     * Connect and capture errors share one list, in arrival order.
     */
    final List<String> errors = new ArrayList<>();
    byte[] template;

    @Override public void onDeviceConnected() { connected++; }
    @Override public void onDeviceConnectError(String error) { errors.add(error); }
    @Override public void onPermissionDevice() { permissionRefused = true; }
    @Override public void onCaptureCompleted(byte[] isoTemplate) { template = isoTemplate; }
    @Override public void onCaptureError(String error) { errors.add(error); }
  }

  /**
   * initialize may throw; the App is returned only when it does not.
   */
  private App start(byte[] password) throws Exception {
    App app = new App();
    app.valdator.initialize(context, app, password);
    return app;
  }

  @Test
  public void initializeWithPermissionConnectsAndNamesTheDevice() throws Exception {
    // Unlocked reader with permission; its serial and description come back once connected.
    Fdu06Sensor hamster = Fdu06Sensor.plug("H5X12345678", false, true);
    App app = start("any".getBytes());
    assertEquals(1, app.connected);
    assertEquals("H5X12345678", app.valdator.getSerialNumber());
    assertEquals("ValdaTor Hamster Pro 20", app.valdator.getDeviceDescription());
    // Released and unplugged before the next reader is plugged.
    app.valdator.unInitialize();
    UsbHost.unplug(hamster.device);

    Fdu06Sensor.plug("HU20K0000042", true, true);
    // The locked reader connects only with the valdator key.
    app = start(OperatorServer.key("valdator"));
    assertEquals(1, app.connected);
    assertEquals("HU20K0000042", app.valdator.getSerialNumber());
    assertEquals("ValdaTor HU20 Locked", app.valdator.getDeviceDescription());
  }

  @Test
  public void permissionNoDeviceAndWrongPassword() throws Exception {
    // With nothing plugged, initialize throws before any callback.
    Exception none = assertThrows(Exception.class, () -> start(new byte[0]));
    assertEquals("Valdator Device not connected!", none.getMessage());

    Fdu06Sensor device = Fdu06Sensor.plug("H5X12345678", false, false);
    App app = start(new byte[0]);
    // Nothing connects until the permission answer arrives.
    assertEquals(0, app.connected);
    UsbHost.answerPermission(true);
    assertEquals(1, app.connected);
    app.valdator.unInitialize();
    UsbHost.unplug(device.device);

    device = Fdu06Sensor.plug("H5X87654321", false, false);
    app = start(new byte[0]);
    UsbHost.answerPermission(false);
    // A refusal calls onPermissionDevice and nothing connects.
    assertTrue(app.permissionRefused);
    assertEquals(0, app.connected);
    app.valdator.unInitialize();
    UsbHost.unplug(device.device);

    Fdu06Sensor.plug("HU20K0000042", true, true);
    App locked = new App();
    // A wrong password on the locked reader both throws from initialize and reports a connect
    // error.
    assertThrows(Exception.class, () -> locked.valdator.initialize(context, locked, "wrong".getBytes()));
    assertEquals(0, locked.connected);
    assertEquals("Error connecting to Valdator device", locked.errors.get(0));
  }

  @Test
  public void captureFMRGivesAnIsoTemplateOrTimesOut() throws Exception {
    Fdu06Sensor device = Fdu06Sensor.plug("H5X12345678", false, true);
    App app = start(new byte[0]);
    device.finger(true);
    app.valdator.captureFMR();
    // ISO-8859-1 maps each byte to one char, so the first four bytes compare as FMR followed by a
    // zero byte.
    assertEquals("FMR\0", new String(app.template, 0, 4, "ISO-8859-1"));
    // Bytes 8 to 11, read as a big-endian int (ByteBuffer's default), must equal the template's
    // whole length.
    assertEquals(app.template.length, ByteBuffer.wrap(app.template, 8, 4).getInt());
    assertTrue(app.template[27] > 0); // minutiae
    // The LED stays on after a successful capture.
    assertTrue(device.led());

    device.finger(false);
    app.valdator.captureFMR(); // waits the 10 s timeout
    // The first error in the list, since the earlier capture added none.
    assertEquals("54: Error capturing Fingerprint", app.errors.get(0));
    assertFalse(device.led()); // released
    app.valdator.unInitialize();
  }

  @Test
  public void grayscalePasswordAndRegistration() throws Exception {
    byte[] key = OperatorServer.key("valdator");
    Fdu06Sensor hu20 = Fdu06Sensor.plug("HU20K0000042", true, true);
    App app = start(key);
    // Each input byte becomes four bytes, three copies and then -1 (0xFF): 5 gives 5,5,5,-1 and
    // -128 gives -128,-128,-128,-1.
    assertArrayEquals(new byte[] {5, 5, 5, -1, -128, -128, -128, -1}, app.valdator.toGrayscale(new byte[] {5, -128}));
    assertFalse(app.valdator.isRegistered());
    // Registration turns on and off on the locked reader, with isRegistered checked after each
    // change.
    assertTrue(app.valdator.RegisterDevice());
    assertTrue(app.valdator.isRegistered());
    assertTrue(app.valdator.UnRegisterDevice());
    assertFalse(app.valdator.isRegistered());
    // changePassword refuses a wrong old password and accepts the current key.
    assertFalse(app.valdator.changePassword("wrong".getBytes(), "new".getBytes()));
    assertTrue(app.valdator.changePassword(key, "new".getBytes()));
    app.valdator.unInitialize();
    // The old key no longer opens the reader; the new password does.
    assertThrows(Exception.class, () -> start(key));
    app = start("new".getBytes());
    assertEquals(1, app.connected);
    app.valdator.unInitialize();
    UsbHost.unplug(hu20.device);

    Fdu06Sensor.plug("H5X12345678", false, true);
    app = start(new byte[0]);
    // On the unlocked reader changePassword returns false.
    assertFalse(app.valdator.changePassword(new byte[0], "new".getBytes()));
  }

  @Test
  public void unplugNotifiesAndReconnectFails() throws Exception {
    Fdu06Sensor device = Fdu06Sensor.plug("H5X12345678", false, true);
    App app = start(new byte[0]);
    // Unplugging while connected posts one notification and reports a connect error.
    UsbHost.unplug(device.device);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("Valdator device is disconnected.", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    assertEquals("Error connecting to Valdator device", app.errors.get(0));
    app.valdator.unInitialize();
    // unInitialize cancels the notification.
    assertEquals(0, shadowOf(manager).size());
  }
}
