/*
 * Talks to the MSO device over Android USB host bulk transfers. The constructor finds the device
 * by matching the usb-device entries of the device_filter XML against the plugged-in devices. open
 * must run next to claim interface 0 and pick its bulk IN and OUT endpoints before any send or
 * receive. send writes one message, then reads the answer synchronously and passes it to the
 * callback on the same thread.
 */
package com.dravaza.MorphoSmartLite;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

/**
 * USBDriver over Android's USB host API, for the MSO device that res/xml/device_filter.xml names.
 * Messages are whole SYNC...EN frames, one bulk transfer each.
 */
class AndroidUSBDriver implements USBDriver {
    /**
     * One millisecond, used by instantReceive to poll; if nothing is ready the transfer fails and
     * read throws IOException.
     */
    private static final int INSTANT_TIMEOUT = 1;

    private final UsbManager usbManager;
    final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    /** Finds the plugged-in device that device_filter.xml names; device stays null if there is none. */
    AndroidUSBDriver(Context context) throws XmlPullParserException, IOException {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        device = find(context.getResources().getXml(R.xml.device_filter));
    }

    private UsbDevice find(XmlResourceParser filter) throws XmlPullParserException, IOException {
        // Walks the tags in document order and returns the first plugged-in device that matches
        // any usb-device entry. A missing product-id (read as -1) matches every product of the
        // vendor; a missing vendor-id also reads as -1, which no real vendor id equals.
        for (int event = filter.getEventType(); event != XmlPullParser.END_DOCUMENT; event = filter.next()) {
            if (event == XmlPullParser.START_TAG && filter.getName().equals("usb-device")) {
                int vendorId = filter.getAttributeIntValue(null, "vendor-id", -1);
                int productId = filter.getAttributeIntValue(null, "product-id", -1);
                for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                    if (candidate.getVendorId() == vendorId && (productId == -1 || candidate.getProductId() == productId)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a found device that the app has permission to open, since the connection is used
     * straight away.
     */
    void open() {
        connection = usbManager.openDevice(device);
        usbInterface = device.getInterface(0);
        connection.claimInterface(usbInterface, true);
        // If several bulk endpoints share a direction, the last one listed wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
    }

    /**
     * Does nothing if open never ran.
     */
    void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    @Override
    public byte[] receive(Context context) throws IOException, IllegalArgumentException {
        return read(DEFAULT_TIMEOUT);
    }

    @Override
    public byte[] instantReceive(Context context) throws IOException, IllegalArgumentException {
        return read(INSTANT_TIMEOUT);
    }

    /**
     * A frame must arrive in one transfer of at most 16384 bytes, and the result is trimmed to
     * what was received, so 42 bytes give a 42-byte array. A negative length means the transfer
     * failed or timed out; zero means an empty packet.
     */
    private byte[] read(int timeout) throws IOException {
        byte[] buffer = new byte[16384];
        int length = connection.bulkTransfer(in, buffer, buffer.length, timeout);
        if (length < 0) {
            throw new IOException("Failed to receive message from MSO device");
        }
        if (length == 0) {
            throw new IllegalArgumentException("No message received from MSO device");
        }
        return Arrays.copyOf(buffer, length);
    }

    /** Writes the message and hands the device's answer to the callback. */
    @Override
    public void send(byte[] message, Context context, Callback callback) throws IOException, IllegalArgumentException {
        // The answer is read with the default timeout right after the write, so the callback runs
        // before send returns; MorphoSmartLite depends on this to read its answer field straight
        // afterwards.
        if (connection.bulkTransfer(out, message, message.length, DEFAULT_TIMEOUT) < 0) {
            throw new IOException("Failed to send message to MSO device");
        }
        callback.onAnswer(receive(context));
    }
}
