/*
 * Runs the add-operator flow from MainActivity's button into DetectDeviceActivity. For each kind
 * of attached reader it checks the make and serial shown, and with no reader it checks the alert.
 * Each test gets an OperatorServer on a free port, started before and stopped after it. The MFS100
 * is locked with the key from OperatorServer.key, so its make and serial appear only if the app's
 * key matches it. The last test swaps in a server that answers with a failure and expects the
 * generic server error.
 */
package com.brivinex.devreg.a;

import static com.brivinex.TestSupport.click;
import static com.brivinex.TestSupport.dialogMessage;
import static com.brivinex.TestSupport.next;
import static com.brivinex.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.util.Base64;
import com.brivinex.TestSupport;
import com.brivinex.stubs.Fdu06Sensor;
import com.brivinex.stubs.MorphoMso;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.stubs.UsbHost;
import com.brivinex.utils.Global;
import com.mantra.mfs100.MFS100;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddOperatorTest {
  private OperatorServer server;

  @Before
  public void startServer() throws Exception {
    server = TestSupport.startServer();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * click settles MainActivity's progress dialog. The second settle waits for
   * DetectDeviceActivity's own background work, since next only creates and shows the screen.
   */
  private DetectDeviceActivity addOperator() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    click(main, R.id.btnAddOperator);
    DetectDeviceActivity screen = next(main, DetectDeviceActivity.class);
    TestSupport.settle();
    return screen;
  }

  @Test
  public void mfs100ShowsItsMakeAndSerial() throws Exception {
    // Locks serial M100B1 to the Base64 form of the mfs100 key. The last plug argument grants USB
    // permission, so no permission answer is needed.
    MFS100.Lock("M100B1", Base64.encodeToString(OperatorServer.key("mfs100"), Base64.NO_WRAP));
    UsbHost.plug(MFS100.VENDOR_ID, MFS100.PRODUCT_ID, "M100B1", null, true);
    DetectDeviceActivity screen = addOperator();
    assertEquals("Mantra MFS100", text(screen, R.id.textViewDeviceMake));
    assertEquals("M100B1", text(screen, R.id.textViewDeviceSerial));
  }

  @Test
  public void lockedMorphoShowsItsModelAndSerial() throws Exception {
    // Locked Morpho reader that already has permission.
    MorphoMso.plug("MSO-B2", true, true);
    DetectDeviceActivity screen = addOperator();
    assertEquals(MorphoMso.MODEL, text(screen, R.id.textViewDeviceMake));
    assertEquals("MSO-B2", text(screen, R.id.textViewDeviceSerial));
  }

  @Test
  public void valdatorHu20ShowsItsMakeAndSerial() throws Exception {
    // Locked Valdator reader, which shows the HU20 Locked make.
    Fdu06Sensor.plug("HU20-B3", true, true);
    DetectDeviceActivity screen = addOperator();
    assertEquals("ValdaTor HU20 Locked", text(screen, R.id.textViewDeviceMake));
    assertEquals("HU20-B3", text(screen, R.id.textViewDeviceSerial));
  }

  @Test
  public void noDeviceShowsTheError() {
    // With nothing plugged the result is an alert, not make and serial.
    addOperator();
    assertEquals("No fingerprint device connected!", dialogMessage());
  }

  @Test
  public void failedKeyRequestShowsInternalServerError() throws Exception {
    // Port 0 lets the system pick a free port. Every request gets HTTP 200 with JSON that reports
    // failure.
    HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    failing.createContext("/", exchange -> {
      byte[] body = "{\"Success\":false,\"Errors\":\"No keys\"}".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    failing.start();
    // Replaces the address startServer set, so the app talks to the failing server; the
    // OperatorServer from startServer is still stopped in stopServer.
    Global.serverAddress = "http://localhost:" + failing.getAddress().getPort() + "/";
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    click(main, R.id.btnAddOperator);
    // Stopping here is fine because click waited for the progress dialog to close, so the response
    // had already been handled.
    failing.stop(0);
    // A 200 response with Success false shows this generic message, not the Errors text.
    assertEquals("Internal Server error!", dialogMessage());
  }
}
