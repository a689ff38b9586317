/*
 * Checked exception raised when the device has no default Bluetooth adapter.
 */
package com.valralia.plugin.printer.print.bluetooth;

public class BluetoothNotSupportedException extends Exception {
}
