/*
 * Stand-in for the Mantra MFS100 SDK (com.mantra.mfs100), which can't be had here: only the
 * members that com.torletec.mfs100 calls. It finds the MFS100 in UsbManager's device list by its
 * USB ids and reads the serial number from it. The device's key lock lives on the device, out of
 * this process's reach: a run or test sets it with Lock. Only one MFS100 object at a time can hold
 * a device, from Init to UnInit.
 */
package com.mantra.mfs100;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MFS100 {
    public static final int VENDOR_ID = 0x2C0F;
    public static final int PRODUCT_ID = 0x1005;

    private static final int NO_DEVICE = -1307;
    private static final int NO_PERMISSION = -1308;
    private static final int INVALID_KEY = -1322;
    private static final int DEVICE_BUSY = -1333;

    private static final Map<String, String> locks = new HashMap<>();
    private static final Set<String> inUse = new HashSet<>();

    private final UsbManager usbManager;
    private DeviceInfo deviceInfo;

    public MFS100(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Locks the device with this serial number to a key (null unlocks it). */
    public static synchronized void Lock(String serialNo, String key) {
        if (key == null) {
            locks.remove(serialNo);
        } else {
            locks.put(serialNo, key);
        }
    }

    public UsbDevice GetAttachedDevice() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                return device;
            }
        }
        return null;
    }

    public int Init(String key) {
        UsbDevice device = GetAttachedDevice();
        if (device == null) {
            return NO_DEVICE;
        }
        if (!usbManager.hasPermission(device)) {
            return NO_PERMISSION;
        }
        String serialNo = device.getSerialNumber();
        synchronized (MFS100.class) {
            String lock = locks.get(serialNo);
            if (lock != null && !lock.equals(key)) {
                return INVALID_KEY;
            }
            if (deviceInfo == null && !inUse.add(serialNo)) {
                return DEVICE_BUSY;
            }
        }
        deviceInfo = new DeviceInfo("Mantra", "MFS100", serialNo);
        return 0;
    }

    public DeviceInfo GetDeviceInfo() {
        return deviceInfo;
    }

    public int UnInit() {
        if (deviceInfo != null) {
            synchronized (MFS100.class) {
                inUse.remove(deviceInfo.SerialNo());
            }
            deviceInfo = null;
        }
        return 0;
    }

    public String GetErrorMsg(int code) {
        switch (code) {
            case 0:
                return "Success";
            case NO_DEVICE:
                return "MFS100 not found";
            case NO_PERMISSION:
                return "No USB permission for MFS100";
            case INVALID_KEY:
                return "Invalid key for this MFS100";
            case DEVICE_BUSY:
                return "MFS100 is in use";
            default:
                return "Unknown error " + code;
        }
    }
}
