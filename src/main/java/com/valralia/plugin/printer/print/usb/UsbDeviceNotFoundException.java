/*
 * Checked exception raised when no attached device matches the requested name.
 */
package com.valralia.plugin.printer.print.usb;

public class UsbDeviceNotFoundException extends Exception {
}
