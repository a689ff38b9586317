/*
 * Lookup table from control-code names to byte values. The content classes use it to decide
 * whether a line's first word is a command or plain text.
 */
package com.valralia.plugin.printer.print;

import java.util.HashMap;

/**
 * Keys are matched exactly, so case matters: "esc" is not found.
 */
public class EscPosMap extends HashMap<String, Integer> {

    public EscPosMap() {
        super.put("ESC", 0x1B);
        super.put("HT", 0x09);
        super.put("LF", 0x0A);
        super.put("FF", 0x0C);
        super.put("CR", 0x0D);
        super.put("CAN", 0x18);
        super.put("FS", 0x1C);
        super.put("GS", 0x1D);
        super.put("SPR", 0x10);
    }
}
