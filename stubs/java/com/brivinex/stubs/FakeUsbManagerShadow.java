/*
 * Stand-in for the system's USB permission dialog, under Robolectric (listed in
 * src/test/resources/robolectric.properties): keeps the app's permission request, which
 * UsbHost.answerPermission then answers as the user would.
 */
package com.brivinex.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class FakeUsbManagerShadow extends ShadowUsbManager {
  static UsbDevice requestedDevice;
  static PendingIntent requestIntent;

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    requestedDevice = device;
    requestIntent = pi;
  }

  @Resetter
  public static void reset() {
    ShadowUsbManager.reset();
    requestedDevice = null;
    requestIntent = null;
  }
}
