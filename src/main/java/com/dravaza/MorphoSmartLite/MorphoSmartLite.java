package com.dravaza.MorphoSmartLite;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The MSO device that res/xml/device_filter.xml names: its descriptors, its key check, and key
 * frames. An answer is a frame of the same ILV id whose V starts with a status byte (0 = OK).
 */
public class MorphoSmartLite {
    private final Context context;
    private final AndroidUSBDriver driver;
    private byte[] answer;

    /** Finds the plugged-in device, if any. */
    public MorphoSmartLite(Context context) throws XmlPullParserException, IOException {
        this.context = context;
        driver = new AndroidUSBDriver(context);
    }

    /** @return The device found, or null */
    public UsbDevice getDevice() {
        return driver.device;
    }

    public void open() {
        driver.open();
    }

    public void close() {
        driver.close();
    }

    public String getModel() throws IOException {
        return descriptor(ILVCommand.DESCRIPTOR_MODEL);
    }

    public String getSerialNumber() throws IOException {
        return descriptor(ILVCommand.DESCRIPTOR_SERIAL);
    }

    /** KCV answer: status, then 1 if the device is a locked one, then 1 if it holds a register key. */
    public boolean isLocked() throws IOException {
        return data(ILVCommand.KCV_ILV)[0] != 0;
    }

    public boolean isRegistered() throws IOException {
        return data(ILVCommand.KCV_ILV)[1] != 0;
    }

    /**
     * @param frame A key frame in hex, upper or lower case
     * @return The device's status, 0 = OK
     */
    public int sendKey(String frame) throws IOException {
        return command(frame)[0];
    }

    private String descriptor(String frame) throws IOException {
        return new String(data(frame), StandardCharsets.US_ASCII);
    }

    /** The V of the answer after its status, which must be OK. */
    private byte[] data(String frame) throws IOException {
        byte[] value = command(frame);
        if (value[0] != 0) {
            throw new IOException("MSO device status " + value[0]);
        }
        return Arrays.copyOfRange(value, 1, value.length);
    }

    /** Sends the frame, given in hex, and returns the V of the answer. */
    private byte[] command(String frame) throws IOException {
        byte[] message = new byte[frame.length() / 2];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
        }
        driver.send(message, context, reply -> answer = reply);
        int length = (answer[13] & 0xFF) | (answer[14] & 0xFF) << 8;
        return Arrays.copyOfRange(answer, 15, 15 + length);
    }
}
