/*
 * Checked exception raised when the adapter is off or no socket could be created.
 */
package com.valralia.plugin.printer.print.bluetooth;

public class BluetoothNotEnabledException extends Exception {
}
