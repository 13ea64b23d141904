/*
 * The host's part of USB under Robolectric, for runs and tests: plugging a device stand-in in,
 * unplugging it, and the user's answer to the USB permission dialog.
 */
package com.brivinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import org.robolectric.RuntimeEnvironment;

public final class UsbHost {
  private UsbHost() {}

  private static int nextAddress = 1;

  /** Plugs in a device with a bulk IN and a bulk OUT endpoint, played by side (null: no transfers). */
  public static UsbDevice plug(int vendorId, int productId, String serial,
      FakeUsbDeviceConnectionShadow.DeviceSide side, boolean hasPermission) {
    UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbInterface intf = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    intf.setEndpoints(new Parcelable[] {in, out});
    UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
    config.setInterfaces(new Parcelable[] {intf});
    IUsbSerialReader reader = new IUsbSerialReader.Stub() {
      @Override
      public String getSerial(String packageName) {
        return serial;
      }
    };
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", nextAddress++),
        vendorId, productId, 0, 0, 0, null, null, "1.00", new UsbConfiguration[] {config},
        serial, false, false, false, false, false).build(reader);
    if (side != null) {
      FakeUsbDeviceConnectionShadow.attach(device, side);
    }
    shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
    return device;
  }

  /** Unplugs the device: it leaves UsbManager's list and the system says it is detached. */
  public static void unplug(UsbDevice device) {
    shadowOf(usbManager()).removeUsbDevice(device);
    FakeUsbDeviceConnectionShadow.detach(device);
    Context context = RuntimeEnvironment.getApplication();
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** True while the app waits for the user's answer to its permission request. */
  public static boolean permissionAsked() {
    return FakeUsbManagerShadow.requestIntent != null;
  }

  /** The user's answer to the app's last permission request. */
  public static void answerPermission(boolean granted) throws Exception {
    UsbDevice device = FakeUsbManagerShadow.requestedDevice;
    Context context = RuntimeEnvironment.getApplication();
    if (granted) {
      shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }
    FakeUsbManagerShadow.requestIntent.send(context, 0, new Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    FakeUsbManagerShadow.requestIntent = null;
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static UsbManager usbManager() {
    Context context = RuntimeEnvironment.getApplication();
    return (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }
}
