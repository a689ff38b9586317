/*
 * Generic transport contract that pairs a connection context type with a content type, and prints
 * one job per call.
 */
package com.valralia.plugin.printer.print;

public interface Printer<C extends Context, T extends Content> {
    void print(C context, T content) throws Exception;
}
