/*
 * Holds the bcdDevice value that ISensor.getDeviceDescriptor fills in from the device descriptor.
 */
package ValdaTor.Driver;

public class USBDeviceDescriptor {
    public int bcdDevice;
}
