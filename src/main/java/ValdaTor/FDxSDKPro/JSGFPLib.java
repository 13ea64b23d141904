/*
 * Wraps an Fdu06ISensor in an SDK-style API for one FDU06 reader. Init must run first: it picks
 * the reader by product id and hands the sensor its USB interface, and every other method uses the
 * sensor Init creates. OpenDevice opens the sensor and then checks the password stored in the
 * device. Templates are built with SourceAFIS from the image and the size that getDeviceInfo
 * reports, and exported as ISO 19794-2:2005, the only format SetTemplateFormat accepts.
 */
package ValdaTor.FDxSDKPro;

import ValdaTor.Driver.DeviceInfoParam;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.ISensor;
import ValdaTor.Driver.SGUsbInterface;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Arrays;

/**
 * The library of the FDU06 sensor (product 0x2201). The device keeps its 16-byte password and its
 * registration mark in its own SEEPROM, after the firmware data block; an erased password (all
 * 0xFF) means none, and such a device opens with any password.
 */
public class JSGFPLib {
	private static final int PRODUCT_ID = 0x2201;
	private static final int PASSWORD_OFFSET = 0x100;
	private static final int REGISTERED_OFFSET = 0x110;
	public static final short TEMPLATE_FORMAT_ISO19794 = 0x0300;
	// An ISO 19794-2 record of one view: 28 bytes of headers, 6 per minutia (at most 255), 2 more
	private static final int MAX_TEMPLATE_SIZE = 30 + 6 * 255;
	private static final long ERROR_INVALID_PARAM = 3;
	private static final long ERROR_DEVICE_NOT_FOUND = 55;
	private static final long ERROR_WRONG_PASSWORD = 62;

	private final UsbManager usbManager;
	private UsbDevice usbDevice;
	private ISensor sensor;

	public JSGFPLib(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	/**
	 * If several attached devices have the product id, the last one iterated is kept; with none it
	 * returns ERROR_DEVICE_NOT_FOUND.
	 */
	public long Init(long devName) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getProductId() == PRODUCT_ID) {
				usbDevice = device;
			}
		}
		if (usbDevice == null) {
			return ERROR_DEVICE_NOT_FOUND;
		}
		sensor = new Fdu06ISensor();
		sensor.setSGUsbInterface(new SGUsbInterface(usbManager, usbDevice));
		return 0;
	}

	public UsbDevice GetUsbDevice() {
		return usbDevice;
	}

	/**
	 * The password can only be checked once the device is open, since it lives in the device's
	 * SEEPROM; on a mismatch the device is closed again.
	 */
	public long OpenDevice(long devId, byte[] password) {
		long error = sensor.openDevice(devId);
		if (error == 0 && !passwordMatches(password)) {
			sensor.closeDevice();
			error = ERROR_WRONG_PASSWORD;
		}
		return error;
	}

	/**
	 * Only the serial number and image size are copied, and deviceSN is the same array, not a
	 * copy.
	 */
	public long GetDeviceInfo(SGDeviceInfoParam info) {
		DeviceInfoParam param = new DeviceInfoParam();
		long error = sensor.getDeviceInfo(param);
		info.deviceSN = param.deviceSN;
		info.imageWidth = param.imageWidth;
		info.imageHeight = param.imageHeight;
		return error;
	}

	public long GetImageEx(byte[] buffer, long timeout, long quality) {
		return sensor.getImageEx(buffer, timeout, 0, quality);
	}

	public long SetTemplateFormat(short format) {
		return format == TEMPLATE_FORMAT_ISO19794 ? 0 : ERROR_INVALID_PARAM;
	}

	public long GetMaxTemplateSize(int[] size) {
		size[0] = MAX_TEMPLATE_SIZE;
		return 0;
	}

	/** The ISO 19794-2 record of the image, at 500 dpi. */
	public long CreateTemplate(SGFingerInfo fingerInfo, byte[] image, byte[] template) {
		DeviceInfoParam param = new DeviceInfoParam();
		long error = sensor.getDeviceInfo(param);
		if (error == 0) {
			byte[] record = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
					new FingerprintTemplate(new FingerprintImage(param.imageWidth, param.imageHeight, image,
							new FingerprintImageOptions().dpi(500))));
			System.arraycopy(record, 0, template, 0, record.length);
		}
		return error;
	}

	/** The record's length field, bytes 8-11. */
	public long GetTemplateSize(byte[] template, int[] size) {
		// Big-endian: bytes 00 00 01 2C at offsets 8-11 give 300.
		size[0] = (template[8] & 0xFF) << 24 | (template[9] & 0xFF) << 16 | (template[10] & 0xFF) << 8 | (template[11] & 0xFF);
		return 0;
	}

	public long SetLedOn(boolean on) {
		return sensor.setLedOnEx(on);
	}

	public long ResetPassword(byte[] oldPassword, byte[] newPassword) {
		if (!passwordMatches(oldPassword)) {
			return ERROR_WRONG_PASSWORD;
		}
		// Exactly 16 bytes are written; writing 16 bytes of 0xFF puts the device back in the
		// no-password state.
		return sensor.WriteFWData(PASSWORD_OFFSET, newPassword, 16, true);
	}

	public boolean DeviceIsRegistered() {
		// Only a mark byte of exactly 1 counts; 0, 0xFF or a failed read (which leaves 0) reads as
		// not registered.
		return read(REGISTERED_OFFSET, 1)[0] == 1;
	}

	public long RegisterDevice() {
		return sensor.WriteFWData(REGISTERED_OFFSET, new byte[] {1}, 1, true);
	}

	public long UnRegisterDevice() {
		return sensor.WriteFWData(REGISTERED_OFFSET, new byte[] {0}, 1, true);
	}

	public long CloseDevice() {
		return sensor.closeDevice();
	}

	public long Close() {
		return sensor.close();
	}

	/**
	 * An erased store matches any argument, even null; otherwise only the identical 16 bytes
	 * match.
	 */
	private boolean passwordMatches(byte[] password) {
		byte[] stored = read(PASSWORD_OFFSET, 16);
		byte[] erased = new byte[16];
		Arrays.fill(erased, (byte) 0xFF);
		return Arrays.equals(stored, erased) || Arrays.equals(stored, password);
	}

	/**
	 * WriteFWData with isWrite false reads into data; its status is not checked, so a failed read
	 * returns zeros.
	 */
	private byte[] read(int offset, int length) {
		byte[] data = new byte[length];
		sensor.WriteFWData(offset, data, length, false);
		return data;
	}
}
