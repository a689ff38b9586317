/*
 * Defines the single contract every printable payload meets: write its bytes to a given output
 * stream.
 */
package com.valralia.plugin.printer.print;

import java.io.IOException;
import java.io.OutputStream;

public interface Content {
    /**
     * When flush is true, implementations flush the stream after each chunk they write. When it is
     * false, the caller does any flushing.
     */
    void write(OutputStream out, boolean flush) throws IOException;
}
