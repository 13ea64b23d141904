/*
 * Stand-in for the USB host side of a real device, under Robolectric (listed in
 * src/test/resources/robolectric.properties): routes a UsbDeviceConnection's control and bulk
 * transfers to the device stand-in that UsbHost attached under the device's name. It extends
 * Robolectric's ShadowUsbDeviceConnection, so claimInterface and the rest keep working.
 */
package com.brivinex.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class FakeUsbDeviceConnectionShadow extends ShadowUsbDeviceConnection {

  /** A device stand-in. Each call returns the bytes transferred, or < 0 for an error. */
  public interface DeviceSide {
    /** requestType bit 0x80 set = device-to-host: fill buffer[offset, offset+length). */
    int onControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length);

    /** The host wrote buffer[offset, offset+length) to a bulk OUT endpoint. */
    int onBulkOut(UsbEndpoint endpoint, byte[] buffer, int offset, int length);

    /** The host reads up to length bytes from a bulk IN endpoint into buffer[offset...). */
    int onBulkIn(UsbEndpoint endpoint, byte[] buffer, int offset, int length);
  }

  private static final Map<String, DeviceSide> DEVICES = new ConcurrentHashMap<>();

  static void attach(UsbDevice device, DeviceSide side) {
    DEVICES.put(device.getDeviceName(), side);
  }

  static void detach(UsbDevice device) {
    DEVICES.remove(device.getDeviceName());
  }

  @Resetter
  public static void reset() {
    DEVICES.clear();
  }

  @RealObject private UsbDeviceConnection realConnection;
  private boolean closed;

  /** An unplugged device, or a closed connection, answers nothing: every transfer fails. */
  private DeviceSide deviceSide() {
    UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
    return closed ? null : DEVICES.get(device.getDeviceName());
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  @Implementation
  protected int controlTransfer(
      int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
  }

  @Implementation
  protected int controlTransfer(
      int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
    DeviceSide side = deviceSide();
    return side == null ? -1 : side.onControlTransfer(requestType, request, value, index, buffer, offset, length);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    DeviceSide side = deviceSide();
    if (side == null) {
      return -1;
    }
    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
      return side.onBulkIn(endpoint, buffer, offset, length);
    }
    return side.onBulkOut(endpoint, buffer, offset, length);
  }

  /** Not shadowed by Robolectric (it falls through to native code); answered from the UsbDevice. */
  @Implementation
  protected String getSerial() {
    UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
    return device.getSerialNumber();
  }
}
