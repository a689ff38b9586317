/*
 * Turns newline-separated text into a raw byte stream. A line whose first space-separated word is
 * a known control-code name is written as that code byte followed by its arguments. Any other line
 * is written as its text bytes. Lines are stored when the object is built and written in order
 * each time write is called.
 */
package com.valralia.plugin.printer.print.content;

import com.valralia.plugin.printer.print.Content;
import com.valralia.plugin.printer.print.EscPosMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RawContent implements Content {
    /**
     * Each instance builds its own copy of the code table.
     */
    private final HashMap<String, Integer> ESC_POS_CMD_MAP = new EscPosMap();

    /**
     * Starts empty, so a null input makes write emit nothing at all.
     */
    private final AtomicReference<List<String>> cmds = new AtomicReference<List<String>>(Collections.<String>emptyList());


    public RawContent (String data){
        if (data != null){
            // Only "\n" separates lines, so a "\r" stays inside the last token. Input holding only
            // newlines yields no tokens and leaves cmds empty.
            String[] tokens = data.split("\n");
            if (tokens.length > 0){
                cmds.set(Arrays.asList(tokens));
            }
        }
    }

    @Override
    public void write(OutputStream out, boolean flush) throws IOException {
        if (out != null) {
            // Send data
            Integer tmpCmd;
            for (String line : cmds.get()) {
                // Lines that are empty or contain only whitespace are skipped entirely, including
                // the flush.
                if (line.trim().length() > 0){
                    // The line is split on single spaces, so a double space yields an empty
                    // argument, which ends up writing zero bytes.
                    String[] lineSplit = line.split(" ");
                    tmpCmd = ESC_POS_CMD_MAP.get(lineSplit[0]);
                    if (tmpCmd != null){
                        // Writes the command code as one byte, for example "ESC 64" starts with
                        // 0x1B.
                        out.write(tmpCmd.byteValue());
                        for (int i = 1; i < lineSplit.length; ++i) {
                            String arg = lineSplit[i];
                            try {
                                // A numeric argument is written as a single byte from its low 8
                                // bits. For example, "64" writes 64 and "300" writes 44.
                                out.write(Integer.parseInt(arg));
                            } catch (NumberFormatException e) {
                                if (arg.length() == 1){
                                    // A non-numeric single character, as in "ESC a", is written as
                                    // one byte from its low 8 bits.
                                    out.write(arg.charAt(0));
                                }else {
                                    // Longer non-numeric words are written with the platform
                                    // default charset, with no separator between them.
                                    out.write(arg.getBytes());
                                }
                            }
                        }
                    }else {
                        // The line is written as-is, with no line ending added back, because split
                        // removed the "\n".
                        out.write(line.getBytes());
                    }
                    if (flush) {
                        out.flush();
                    }
                }
            }
        }
    }
}
