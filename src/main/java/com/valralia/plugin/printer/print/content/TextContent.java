/*
 * Prints only the text of newline-separated input. Plain lines are written as their bytes, and
 * "LF" command lines become newlines. Other command lines are ignored. Two newlines always end the
 * output.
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

public class TextContent implements Content {
    private final HashMap<String, Integer> ESC_POS_CMD_MAP = new EscPosMap();
    /**
     * Encoded once with the platform default charset and reused for every newline written.
     */
    private final byte[] NEW_LINE = "\n".getBytes();

    private final AtomicReference<List<String>> cmds = new AtomicReference<List<String>>(Collections.<String>emptyList());


    public TextContent (String data){
        if (data != null){
            // Only "\n" splits lines, so any "\r" stays at the end of the preceding line.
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
                if (line.trim().length() > 0) {
                    String[] lineSplit = line.split(" ");
                    tmpCmd = ESC_POS_CMD_MAP.get(lineSplit[0]);
                    // Command names other than "LF" write nothing, and any arguments after a
                    // command name are always dropped.
                    if (tmpCmd != null) {
                        if ("LF".equals(lineSplit[0]))
                            out.write(NEW_LINE);
                    } else {
                        // No line ending follows the text, so "Hello\nWorld" prints "HelloWorld"
                        // before the two closing newlines.
                        out.write(line.getBytes());
                    }
                    if (flush) {
                        out.flush();
                    }
                }
            }
            // These trailing newlines are written even when there are no lines, as long as out is
            // non-null.
            out.write(NEW_LINE);
            out.write(NEW_LINE);
            if (flush) {
                out.flush();
            }
        }
    }
}
