package com.brivinex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.brivinex.devreg.a.IDetectDevice;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.utils.Global;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The tests' one shared helper. */
public final class TestSupport {
  private TestSupport() {}

  /** Records what a device reports to the screen. */
  public static class Screen implements IDetectDevice {
    public String make;
    public String serial;
    public String error;

    @Override
    public void onDeviceInfo(String make, String serial) {
      this.make = make;
      this.serial = serial;
    }

    @Override
    public void DeviceError(String errorMessage) {
      error = errorMessage;
    }
  }

  /** Starts the server stand-in on a free port of this machine and points the app at it. */
  public static OperatorServer startServer() throws Exception {
    OperatorServer server = OperatorServer.start(0);
    Global.serverAddress = "http://localhost:" + server.port() + "/";
    return server;
  }

  /** Runs the main looper until the condition holds (background work posts its results there). */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits until the app's progress dialog is gone. */
  public static void settle() {
    waitFor(() -> {
      Dialog latest = ShadowDialog.getLatestDialog();
      return !(latest instanceof ProgressDialog && latest.isShowing());
    });
  }

  public static String dialogMessage() {
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  public static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    settle();
  }

  public static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  public static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The activity that the given one started, created and shown. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
