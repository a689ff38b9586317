/*
 * Checked exception raised when a device has no usable outgoing endpoint or cannot be opened or
 * claimed.
 */
package com.valralia.plugin.printer.print.usb;

public class UsbDeviceNotSupportedException extends Exception {
}
