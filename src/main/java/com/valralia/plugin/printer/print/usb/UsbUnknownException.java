/*
 * Checked exception raised when UsbHelper was never given a UsbManager before printing.
 */
package com.valralia.plugin.printer.print.usb;

public class UsbUnknownException extends Exception {
}
