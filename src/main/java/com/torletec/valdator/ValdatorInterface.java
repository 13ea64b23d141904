/*
 * Wraps a USB fingerprint reader driven through JSGFPLib so that a caller, through the IValdator
 * callbacks, can open the device, capture a fingerprint as an ISO 19794 template, and manage the
 * device password and registration. initialize registers two broadcast receivers, initialises the
 * library, and then either opens the device at once or asks for USB permission. When permission is
 * granted, the permission receiver opens the device; when the device is detached, the detach
 * receiver tries to reopen it through mHandler. connect stores the image size and serial number
 * that getFMRImage and getSerialNumber later use, so a capture should only follow
 * onDeviceConnected. unInitialize closes the library and unregisters the receivers.
 */
package com.torletec.valdator;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFingerInfo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValdatorInterface {
	
	private JSGFPLib sgfplib;
	private UsbNotification mUsbNotification = null;
	private static final String ACTION_USB_PERMISSION = "com.torletec.valdator.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	private Context context;
	private IValdator iface;
	private boolean bDeviceOpened;
	private int[] mMaxTemplateSize;
	private int mImageWidth;
	private int mImageHeight;
	private String serialNumber;
	private boolean bUseNfiq = false;
	/**
	 * Set once both receivers are registered and cleared when they are unregistered; unInitialize
	 * checks it because Android throws when asked to unregister a receiver that is not registered.
	 */
	private boolean receiversRegistered;
	
	/**
	 * On detach it replaces any shown notification and sends message 0 to mHandler.
	 * dispatchMessage runs handleMessage directly on this thread rather than queueing it, so a
	 * reconnect with the stored password is tried at once.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
		     String action = intent.getAction();
		     if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
		     {
		    	 mUsbNotification.cancelNotifications();
		    	 mUsbNotification.createNotification("Valdator device is disconnected.");
		    	 Message msg = Message.obtain(mHandler, 0,null);
		         mHandler.dispatchMessage(msg);
		     }  
		}
	};
	
	/**
	 * Kept from initialize for later reconnects; changePassword does not update it.
	 */
	private byte[] password;
	
	/**
	 * Any failure of the reconnect goes to iface as a connect error instead of being thrown from
	 * the receiver.
	 */
	final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			try {
				connect(password);
			} catch (Exception ex) {
				iface.onDeviceConnectError(ex.getMessage());
			}
        }
    };
	
	/**
	 * Answers the request sent by initialize when permission was missing. A grant with a device
	 * attached opens that device, and a denial calls onPermissionDevice. A grant without a device
	 * extra does nothing.
	 */
	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();
		    if(ACTION_USB_PERMISSION.equals(action)){
		    	Log.d("Valdator","USB Permission accepted...1");
		        synchronized(this){
		            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		            if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
		            	Log.d("Valdator","USB Permission accepted...2");
		                if(usbDevice != null){
		                	Log.d("Valdator","USB Permission accepted...3");
							try {
					        	Log.d("Valdator","USB Permission accepted...4");
								connect(password);
							} catch (Exception ex) {
								iface.onDeviceConnectError(ex.getMessage());
							}
		                }
		            }
		            else {
		            	iface.onPermissionDevice();
		            }
		        }
		    }
		}
	};
	
	/**
	 * Throws before registering anything if no device is found. Both receivers are registered
	 * before the permission check so that either path can be answered. If Init fails, both
	 * receivers are unregistered and the method throws after reporting the error. If connect
	 * fails, unInitialize undoes the setup and the exception is rethrown.
	 */
	public void initialize(Context context, IValdator iface, byte[] password)
			throws Exception {

		this.context = context;
		this.iface = iface;
		
		if (!ValdatorDeviceSearch.isDeviceConnected(context)) {
			throw new Exception("Valdator Device not connected!");
		}
		
		mUsbNotification = UsbNotification.getInstance(context);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
		
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filterPermisson = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbPermissionReceiver, filterPermisson);
		receiversRegistered = true;

		mMaxTemplateSize = new int[1];
		this.password = password;
		
		if (ValdatorDeviceSearch.hasUsbPermission(context)) {
			
			sgfplib = new JSGFPLib(
					(UsbManager) context.getSystemService(Context.USB_SERVICE));
			long error = sgfplib.Init(255L);

			if (error != 0L) {
				Log.d("HU20", "Error in connection : " + error);
				iface.onDeviceConnectError("Error connecting to Valdator device");
				context.unregisterReceiver(mUsbReceiver);
				context.unregisterReceiver(mUsbPermissionReceiver);
				receiversRegistered = false;
				throw new Exception("Error connecting to Valdator device");
			} else {
				try {
					connect(password);
				} catch (Exception ex) {
					unInitialize();
					throw ex;
				}
			}
			
		} else {

			sgfplib = new JSGFPLib(
					(UsbManager) context.getSystemService(Context.USB_SERVICE));
			long error = sgfplib.Init(255L);

			if (error != 0L) {
				Log.d("HU20", "Error in connection : " + error);
				iface.onDeviceConnectError("Error connecting to Valdator device");
				context.unregisterReceiver(mUsbReceiver);
				context.unregisterReceiver(mUsbPermissionReceiver);
				receiversRegistered = false;
				throw new Exception("Error connecting to Valdator device");
			} else {
				// Without permission the device cannot be opened yet, so the open waits for
				// mUsbPermissionReceiver once the user answers the request.
				sgfplib.GetUsbDevice();
				ValdatorDeviceSearch.requestUsbPermission(context, mPermissionIntent);
			}
		}
	}
	
	/**
	 * Returns the value cached by connect if there is one. Otherwise it queries the device, and
	 * any exception, such as calling before initialize, gives null.
	 */
	public String getSerialNumber() {
		if (this.serialNumber != null) {
			return this.serialNumber;
		}
		String result = null;
		try {
			SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
			sgfplib.GetDeviceInfo(deviceInfo);
			this.serialNumber = new String(deviceInfo.deviceSN());
			result = this.serialNumber;
		} catch (Exception ex) {
			
		}
		return result;
	}
	
	public String getDeviceDescription() {
		return ValdatorDeviceSearch.isLockedDeviceConnected() ?
				"ValdaTor HU20 Locked" : "ValdaTor Hamster Pro 20";
	}
	
	/**
	 * Opens the device with a 16-byte password, then reads the image width and height for
	 * getFMRImage and caches the serial number before notifying iface. On an open failure iface is
	 * told and the exception is still thrown to the caller.
	 */
	private void connect(byte[] password) throws Exception {
		
		Log.d("Valdator","In Connect");
		long error;
		// Passwords shorter than 16 bytes are padded with 0xFF
		byte[] fixedLenPassword = new byte[16];
		// For a 5-byte password the array holds those 5 bytes followed by 11 bytes of 0xFF. An
		// empty password gives 16 bytes of 0xFF, and a 16-byte one is passed as is.
		if (password.length != 16) {
			for (int i = 0; i < 16; i++) {
				fixedLenPassword[i] = (byte) 0xFF;
			}
			if (password.length > 0) {
				System.arraycopy(password, 0, fixedLenPassword, 0, password.length);
			}
		} else {
			fixedLenPassword = password;
		}
		
		error = sgfplib.OpenDevice(0, fixedLenPassword);

		if (error != 0L) {
			Log.d("HU20", "Error in connection : " + error);
			iface.onDeviceConnectError("Error connecting to Valdator device");
			throw new Exception("Error connecting to Valdator device");
		} else {
			bDeviceOpened = true;
		}
		
		// The GetDeviceInfo return code is only logged, so the fields below are read whatever it
		// returns.
		SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
		error = sgfplib.GetDeviceInfo(deviceInfo);
		serialNumber = new String(deviceInfo.deviceSN());
		Log.d("Valdator", "Serial Number: " +
				serialNumber);
		Log.d("Valdator", "GetDeviceInfo() ret: " + error  + "\n");
		mImageWidth = deviceInfo.imageWidth;
		mImageHeight = deviceInfo.imageHeight;
		Log.d("Valdator","Device Connected");
		iface.onDeviceConnected();
	}
	
	/**
	 * After this, both receivers are unregistered; a second call, as after getFMRImage, which
	 * already calls this on any failure, leaves them so.
	 */
	public void unInitialize() {
		sgfplib.CloseDevice();
		sgfplib.Close();
		mUsbNotification.cancelNotifications();
		if (receiversRegistered && mUsbReceiver != null) {
			context.unregisterReceiver(mUsbReceiver);
		}
		if (receiversRegistered && mUsbPermissionReceiver != null) {
			 context.unregisterReceiver(mUsbPermissionReceiver);
		}
		receiversRegistered = false;
	}
	
	/**
	 * The buffer holds one byte per pixel, sized from the dimensions stored by connect; before any
	 * connect both are 0 and the buffer is empty. Each failure is reported through onCaptureError
	 * and then closes everything through unInitialize.
	 */
	public void getFMRImage() {
		
		
		byte[] buffer = new byte[mImageWidth*mImageHeight];
		 SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS");
		Log.d("Valdator",sdf.format(new Date()));
		long result = sgfplib.GetImageEx(buffer,10000,50);
		if (result != 0) {
			iface.onCaptureError(result + ": Error capturing Fingerprint");
			try {
				unInitialize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d("Valdator",sdf.format(new Date()));
			
			SGFingerInfo fpInfo = new SGFingerInfo();
			int[] size = new int[1];
			// The format is set before the maximum size is queried, and tmp is sized from that
			// maximum. GetTemplateSize then overwrites size[0] with the actual length, so temp
			// holds only the template bytes.
			sgfplib.SetTemplateFormat(JSGFPLib.TEMPLATE_FORMAT_ISO19794);
			sgfplib.GetMaxTemplateSize(size);
			byte[] tmp = new byte[size[0]];
			
			result = sgfplib.CreateTemplate(fpInfo, buffer, tmp);
			if (result != 0) {
				iface.onCaptureError(result + ": Error extracting Template");
				try {
					unInitialize();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				sgfplib.GetTemplateSize(tmp, size);
				byte[] temp = new byte[size[0]];
				System.arraycopy(tmp, 0, temp, 0, size[0]);
				iface.onCaptureCompleted(temp);
			}
		}
	}
	
	/**
	 * The LED is switched on here and nowhere in this class switched off.
	 */
	public void captureFMR() {
		sgfplib.SetLedOn(true);
		getFMRImage();
	}
	
	/**
	 * Expands each one-byte gray pixel into four bytes: the first three copy the gray value and
	 * the fourth is 0xFF. For input {0x10, 0x80} the output is {0x10,0x10,0x10,0xFF,
	 * 0x80,0x80,0x80,0xFF}, four times the input length.
	 */
	public byte[] toGrayscale(byte[] imageBuffer)
	{           
	    byte[] bits = new byte[imageBuffer.length * 4];
	    for (int i = 0; i < imageBuffer.length; i++) {  
	    	byte gray = imageBuffer[i];
	        bits[i * 4 + 2] = gray; 
	        bits[i * 4 + 1] = gray;
	        bits[i * 4] = gray;
	        bits[i * 4 + 3] = (byte) 0xFF;
	    }
	    return bits;
	}
	
	/**
	 * Returns false without touching the device unless a locked device is connected and both
	 * passwords are at most 16 bytes. Both are padded with 0xFF to 16 bytes, as in connect, and
	 * the result is true only when ResetPassword returns 0.
	 */
	public boolean changePassword(byte[] oldPassword, byte[] newPassword) {
		boolean result = false;
		if (ValdatorDeviceSearch.isLockedDeviceConnected() && oldPassword.length <= 16 && newPassword.length <= 16) {

			byte[] pold = oldPassword;
			byte[] pnew = newPassword;
			if (pold.length != 16) {
				pold = new byte[16];
				for (int i = 0; i < 16; i++) {
					pold[i] = (byte) 0xFF;
				}
				if (oldPassword.length > 0) {
					System.arraycopy(oldPassword, 0, pold, 0, oldPassword.length);
				}
			}
			if (pnew.length != 16) {
				pnew = new byte[16];
				for (int i = 0; i < 16; i++) {
					pnew[i] = (byte) 0xFF;
				}
				if (newPassword.length > 0) {
					System.arraycopy(newPassword, 0, pnew, 0, newPassword.length);
				}
			}

			long ret = sgfplib.ResetPassword(pold, pnew);
			Log.d("HU20", "Password change returned " + ret);
			if (ret == 0L) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Passes through the library's answer after logging it.
	 */
	public boolean isRegistered() {
		boolean ret = sgfplib.DeviceIsRegistered();
		Log.d("HU20", "IsRegistered returned " + ret);
		return ret;
	}
	
	/**
	 * True only when the library call returns 0.
	 */
	public boolean RegisterDevice() {
		long ret = sgfplib.RegisterDevice();
		Log.d("HU20", "RegisterDevice returned " + ret);
		return ret == 0L;
	}
	
	/**
	 * As with RegisterDevice, only a return of 0 counts as success.
	 */
	public boolean UnRegisterDevice() {
		long ret = sgfplib.UnRegisterDevice();
		Log.d("HU20", "UnRegisterDevice returned " + ret);
		return ret == 0L;
	}

}
