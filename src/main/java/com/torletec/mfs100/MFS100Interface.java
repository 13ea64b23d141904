/*
 * Wraps the MFS100 SDK object for one attached reader. initialize stores the context, callback and
 * license key, then finds the reader. If USB permission is already held, it runs connect at once.
 * Otherwise it registers a receiver and asks for permission, and the broadcast answer then drives
 * the same connect step. connect reports either success or the SDK's error text through the
 * IMFS100 callback. unInitialize releases the SDK and unregisters the receiver if one was
 * registered.
 */
package com.torletec.mfs100;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mantra.mfs100.DeviceInfo;
import com.mantra.mfs100.MFS100;

public class MFS100Interface {

	/**
	 * The same action is used by the IntentFilter and by the PendingIntent's Intent, so the
	 * permission answer reaches mUsbPermissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.torletec.mfs100.USB_PERMISSION";
	private Context context;
	private IMFS100 iface;
	private MFS100 mfs100;
	private String licenseKey;
	/**
	 * Set only when initialize registered the receiver, so unInitialize unregisters it only then;
	 * Android throws IllegalArgumentException for a receiver that was never registered.
	 */
	private boolean receiverRegistered;

	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Defaults to false, so a broadcast without the extra counts as a refusal.
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				connect();
			} else {
				iface.onMFS100PermissionDevice();
			}
		}
	};

	/** Connects the plugged-in MFS100 with the key, asking for USB permission first if needed. */
	public void initialize(Context context, String licenseKey, IMFS100 iface) throws Exception {
		this.context = context;
		this.iface = iface;
		this.licenseKey = licenseKey;

		mfs100 = new MFS100(context);
		UsbDevice device = mfs100.GetAttachedDevice();
		// Throws before any receiver is registered or permission is asked for.
		if (device == null) {
			throw new Exception("MFS100 Device not connected!");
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
		int ret = mfs100.Init(licenseKey);
		// Init returns 0 on success; any other code is turned into text by GetErrorMsg.
		if (ret == 0) {
			iface.onMFS100DeviceConnected();
		} else {
			iface.onMFS100DeviceConnectError(mfs100.GetErrorMsg(ret));
		}
	}

	/**
	 * Needs initialize to have run first, since mfs100 is only assigned there.
	 */
	public DeviceInfo GetDeviceInfo() {
		return mfs100.GetDeviceInfo();
	}

	public void unInitialize() {
		// Lets unInitialize run even when initialize was never called.
		if (mfs100 != null) {
			mfs100.UnInit();
		}
		if (receiverRegistered) {
			context.unregisterReceiver(mUsbPermissionReceiver);
			receiverRegistered = false;
		}
	}
}
