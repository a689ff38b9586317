package com.valralia.plugin.printer.print.usb;

/**
 * Thrown when the app lacks permission for the matched device.
 */
public class UsbPermissionException extends Exception {
}
