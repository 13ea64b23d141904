package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/** The sensor's USB interface: control requests and bulk IN reads through UsbManager. */
public class SGUsbInterface {
    private static final int TIMEOUT = 5000;

    private final UsbManager m_UsbManager;
    private final UsbDevice m_Device;
    private UsbDeviceConnection m_Connection;
    private UsbInterface m_Interface;
    private UsbEndpoint m_BulkIn;

    public SGUsbInterface(UsbManager usbManager, UsbDevice device) {
        m_UsbManager = usbManager;
        m_Device = device;
    }

    /** Opens and claims the device; 2 when it is unplugged or can't be opened. */
    public long fduUSBInitialize() {
        if (!m_UsbManager.getDeviceList().containsKey(m_Device.getDeviceName())) return 2;
        m_Connection = m_UsbManager.openDevice(m_Device);
        if (m_Connection == null) return 2;
        m_Interface = m_Device.getInterface(0);
        m_Connection.claimInterface(m_Interface, true);
        for (int i = 0; i < m_Interface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = m_Interface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) m_BulkIn = endpoint;
        }
        return 0;
    }

    /** 0 on success, 2 when the device is not open or the request failed. */
    public long fduUSBControlMessage(int requestType, int request, int value, int index, byte[] data, int length) {
        if (m_Connection == null) return 2;
        return m_Connection.controlTransfer(requestType, request, value, index, data, length, TIMEOUT) < 0 ? 2 : 0;
    }

    /** The number of bytes read, or a negative value. */
    public long fduUSBBulkRead(int length, byte[] buffer) {
        if (m_Connection == null) return -1;
        return m_Connection.bulkTransfer(m_BulkIn, buffer, length, TIMEOUT);
    }

    public void fduUSBCloseValdaTor() {
        if (m_Connection == null) return;
        m_Connection.releaseInterface(m_Interface);
        m_Connection.close();
        m_Connection = null;
    }

    public UsbDevice getDevice() {
        return m_Device;
    }
}
