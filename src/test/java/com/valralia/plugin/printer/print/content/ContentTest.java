package com.valralia.plugin.printer.print.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valralia.plugin.printer.print.Content;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ContentTest {

    private static byte[] written(Content content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        content.write(out, true);
        return out.toByteArray();
    }

    @Test
    public void rawContentSendsCommandBytesArgumentsAndText() throws Exception {
        // Numbers keep their low 8 bits, one-character arguments go as that character, longer ones
        // as their bytes, and a line that names no command is sent as text without its newline.
        assertArrayEquals(new byte[]{0x1D, 44, (byte) 0xFF, 'V', 'a', 'b', 'c', 'T', 'o', 't', 'a', 'l', 0x0A},
                written(new RawContent("GS 300 -1 V abc\n\nTotal\nLF")));
        // Mnemonics are case-sensitive: "esc" is text.
        assertArrayEquals("esc 64".getBytes(StandardCharsets.US_ASCII), written(new RawContent("esc 64")));
    }

    @Test
    public void textContentKeepsTextAndLineFeedsOnly() throws Exception {
        assertEquals("AB\nC\n\n", new String(written(new TextContent("ESC 64\nA\nB\nLF\nGS V 0\nC")), StandardCharsets.US_ASCII));
        assertEquals("\n\n", new String(written(new TextContent(" \n")), StandardCharsets.US_ASCII));
    }
}
