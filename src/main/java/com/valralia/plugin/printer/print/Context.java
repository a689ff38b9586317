/*
 * Marker interface for the connection details each printer transport needs in order to reach a
 * device.
 */
package com.valralia.plugin.printer.print;

public interface Context {
}
