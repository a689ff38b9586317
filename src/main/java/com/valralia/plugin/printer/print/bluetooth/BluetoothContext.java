/*
 * Holds the name, address and service UUID that the Bluetooth transport needs to open an RFCOMM
 * socket to a printer.
 */
package com.valralia.plugin.printer.print.bluetooth;

import com.valralia.plugin.printer.print.Context;

import java.util.UUID;

public class BluetoothContext implements Context {
    private String deviceName;
    private String deviceAddress;
    private String deviceUUID;

    public BluetoothContext(String deviceName, String deviceAddress, String deviceUUID) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceUUID = deviceUUID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * The UUID string is parsed on each call. A malformed string makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public UUID getUUID() {
        return UUID.fromString(deviceUUID);
    }
}
