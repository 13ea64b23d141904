/*
 * The app's host here, in place of a device: starts the server stand-in, launches MainActivity under
 * Robolectric and prints what the screen shows, then takes commands from standard input:
 *   click <button text> | type <field id> <text> | ok (closes the dialog)
 *   plug mfs100|hamster|hu20|morpho|morpho-locked [denied] | grant | deny | unplug | quit
 * Start: mvn -q test-compile exec:exec@start
 */
package com.brivinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.brivinex.devreg.a.MainActivity;
import com.brivinex.utils.Global;
import com.mantra.mfs100.MFS100;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppHost {
  public static void main(String[] args) {
    System.exit(new JUnitCore().run(Session.class).wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Session {
    private Activity screen;
    private UsbDevice plugged;
    private int toasts;

    @Test
    public void run() throws Exception {
      OperatorServer server = OperatorServer.start(0);
      Global.serverAddress = "http://localhost:" + server.port() + "/";
      screen = Robolectric.setupActivity(MainActivity.class);
      show();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
        try {
          command(line.trim().split(" ", 2));
        } catch (Exception e) {
          System.out.println("! " + e);
        }
        show();
      }
      server.stop();
    }

    private void command(String[] words) throws Exception {
      String rest = words.length > 1 ? words[1] : "";
      switch (words[0]) {
        case "click":
          View button = find(screen.findViewById(android.R.id.content), rest);
          if (button == null) {
            System.out.println("! no button " + rest);
          } else {
            button.performClick();
          }
          break;
        case "type":
          String[] field = rest.split(" ", 2);
          int id = screen.getResources().getIdentifier(field[0], "id", screen.getPackageName());
          ((TextView) screen.findViewById(id)).setText(field.length > 1 ? field[1] : "");
          break;
        case "ok":
          // Closes the latest dialog the way dismiss() does, not the way a tap on its button
          // would, so the button's click listener does not run. Only the dialog's dismiss handling
          // runs.
          ShadowDialog.getLatestDialog().dismiss();
          break;
        case "plug":
          plug(rest.split(" ")[0], !rest.endsWith("denied"));
          break;
        case "grant":
        case "deny":
          UsbHost.answerPermission(words[0].equals("grant"));
          break;
        case "unplug":
          UsbHost.unplug(plugged);
          break;
        default:
          System.out.println("? click <text> | type <id> <text> | ok | plug <device> [denied] | grant | deny | unplug | quit");
      }
      settle();
    }

    private void plug(String kind, boolean hasPermission) throws Exception {
      switch (kind) {
        case "mfs100":
          MFS100.Lock("MFS100-0001", Base64.encodeToString(OperatorServer.key("mfs100"), Base64.NO_WRAP));
          plugged = UsbHost.plug(MFS100.VENDOR_ID, MFS100.PRODUCT_ID, "MFS100-0001", null, hasPermission);
          break;
        case "hamster":
        case "hu20":
          plugged = Fdu06Sensor.plug("H20-0001", kind.equals("hu20"), hasPermission).device;
          break;
        default:
          plugged = MorphoMso.plug("MSO-0001", kind.equals("morpho-locked"), hasPermission).device;
      }
    }

    /** Runs the main looper until the progress dialog is gone and follows a started screen. */
    private void settle() throws Exception {
      // Gives up after 3000 rounds of about 10 ms and returns, even if a progress dialog is still
      // showing.
      for (int i = 0; i < 3000; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
          Intent next = shadowOf(screen).getNextStartedActivity();
          if (next == null) {
            return;
          }
          screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
              .asSubclass(Activity.class), next).setup().get();
        }
        Thread.sleep(10);
      }
    }

    private View find(View view, String text) {
      if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)
          && view.isShown()) {
        return view;
      }
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
      return null;
    }

    private void show() {
      System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
      print(screen.findViewById(android.R.id.content));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
        System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
      }
      if (ShadowToast.shownToastCount() > toasts) {
        System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
      }
      toasts = ShadowToast.shownToastCount();
    }

    private void print(View view) {
      if (view.getVisibility() != View.VISIBLE) {
        return;
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          print(((ViewGroup) view).getChildAt(i));
        }
      } else if (view instanceof Button) {
        System.out.println("[button] " + ((Button) view).getText());
      } else if (view instanceof EditText) {
        System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "] "
            + ((EditText) view).getText());
      } else if (view instanceof TextView) {
        System.out.println(((TextView) view).getText());
      }
    }
  }
}
