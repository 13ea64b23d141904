package com.torletec.valdator;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds the ValdaTor device in UsbManager's list by its USB ids: the Hamster Pro 20 or the locked
 * HU20, both product 0x2201, told apart by their vendor ids. The device found is kept.
 */
public class ValdatorDeviceSearch {
	private static final int PRODUCT_ID = 0x2201;
	private static final int HAMSTER_PRO_20_VENDOR_ID = 0x1162;
	private static final int HU20_VENDOR_ID = 0x1163;

	private static UsbDevice device;

	public static boolean isDeviceConnected(Context context) {
		device = null;
		for (UsbDevice usbDevice : usbManager(context).getDeviceList().values()) {
			int vendorId = usbDevice.getVendorId();
			if (usbDevice.getProductId() == PRODUCT_ID
					&& (vendorId == HAMSTER_PRO_20_VENDOR_ID || vendorId == HU20_VENDOR_ID)) {
				device = usbDevice;
			}
		}
		return device != null;
	}

	public static boolean hasUsbPermission(Context context) {
		return usbManager(context).hasPermission(device);
	}

	public static void requestUsbPermission(Context context, PendingIntent intent) {
		usbManager(context).requestPermission(device, intent);
	}

	public static boolean isLockedDeviceConnected() {
		return device != null && device.getVendorId() == HU20_VENDOR_ID;
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
}
