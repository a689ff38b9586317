/*
 * Carries the name UsbPrinter uses to find a device: either a path beginning with "/" or a
 * vendor-product name.
 */
package com.valralia.plugin.printer.print.usb;

import com.valralia.plugin.printer.print.Context;

public class UsbContext implements Context {
    private String deviceName;

    public UsbContext(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
