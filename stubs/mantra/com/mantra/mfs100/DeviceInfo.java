/*
 * Stand-in for the Mantra MFS100 SDK (com.mantra.mfs100), which can't be had here: only the
 * members that com.torletec.mfs100 calls.
 */
package com.mantra.mfs100;

public class DeviceInfo {
    private final String make;
    private final String model;
    private final String serialNo;

    DeviceInfo(String make, String model, String serialNo) {
        this.make = make;
        this.model = model;
        this.serialNo = serialNo;
    }

    public String Make() {
        return make;
    }

    public String Model() {
        return model;
    }

    public String SerialNo() {
        return serialNo;
    }
}
