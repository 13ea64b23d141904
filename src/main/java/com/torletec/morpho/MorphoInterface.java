/*
 * Wraps a MorphoSmartLite reader. It uses the same permission flow as the MFS100 wrapper: connect
 * runs at once when permission is held, or from the receiver once permission is granted. connect
 * opens the reader and sends the license key only if the reader is locked. After that it caches
 * model and serial for the getters and reports the result; any exception becomes a connect-error
 * callback. Register and Unregister first check the registration state, then send a key and return
 * true only when the reader accepts it. unInitialize unregisters the receiver and then closes the
 * reader.
 */
package com.torletec.morpho;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dravaza.MorphoSmartLite.MorphoSmartLite;

public class MorphoInterface {

	/**
	 * Differs from the MFS100 wrapper's action, so each receiver matches only its own permission
	 * requests.
	 */
	private static final String ACTION_USB_PERMISSION = "com.torletec.morpho.USB_PERMISSION";
	private Context context;
	private IMorpho iface;
	private MorphoSmartLite mso;
	private String licenseKey;
	/**
	 * description and serialNumber stay null until connect has opened the reader and got past the
	 * key check.
	 */
	private String description;
	private String serialNumber;
	private boolean receiverRegistered;

	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				connect();
			} else {
				// A refusal reports through onMorphoPermissionDevice and leaves the reader
				// unopened.
				iface.onMorphoPermissionDevice();
			}
		}
	};

	/** Connects the plugged-in Morpho device, unlocking it with the key, asking for USB permission first if needed. */
	public void initialize(Context context, IMorpho iface, String licenseKey) throws Exception {
		this.context = context;
		this.iface = iface;
		this.licenseKey = licenseKey;

		mso = new MorphoSmartLite(context);
		UsbDevice device = mso.getDevice();
		if (device == null) {
			throw new Exception("Morpho Device not connected!");
		}

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager.hasPermission(device)) {
			connect();
		} else {
			// Registered before requestPermission, so the answer cannot arrive before the receiver
			// exists.
			context.registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
			receiverRegistered = true;
			usbManager.requestPermission(device,
					PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
		}
	}

	private void connect() {
		try {
			mso.open();
			// Short-circuit: an unlocked reader skips sendKey and connects with any key. A nonzero
			// result returns early, leaving description and serialNumber unset.
			if (mso.isLocked() && mso.sendKey(licenseKey) != 0) {
				iface.onMorphoDeviceConnectError("Invalid license key!");
				return;
			}
			description = mso.getModel();
			serialNumber = mso.getSerialNumber();
			iface.onMorphoDeviceConnected();
		} catch (Exception e) {
			// The callback gets e.getMessage(), which is null for an exception created without a
			// message.
			iface.onMorphoDeviceConnectError(e.getMessage());
		}
	}

	public String getDeviceDescription() {
		return description;
	}

	public String getDeviceSerialNumber() {
		return serialNumber;
	}

	/**
	 * Unlike isRegistered, this lets exceptions from the reader reach the caller, for example
	 * after it is closed.
	 */
	public boolean isLockedDevice() throws Exception {
		return mso.isLocked();
	}

	/**
	 * Any exception counts as not registered, so Register and Unregister see false on a closed
	 * reader.
	 */
	public boolean isRegistered() {
		try {
			return mso.isRegistered();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean Register(String license) {
		// An already registered reader returns false without sending; otherwise the result of
		// sendKey is returned.
		return !isRegistered() && sendKey(license);
	}

	public boolean Unregister(String license) {
		// The inverse guard: only a registered reader gets the key.
		return isRegistered() && sendKey(license);
	}

	private boolean sendKey(String license) {
		try {
			// 0 means accepted, the same test connect applies.
			return mso.sendKey(license) == 0;
		} catch (Exception e) {
			return false;
		}
	}

	public void unInitialize() {
		if (receiverRegistered) {
			context.unregisterReceiver(mUsbPermissionReceiver);
			receiverRegistered = false;
		}
		if (mso != null) {
			mso.close();
		}
	}
}
