package com.nordemex.commonpos;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DBGTest {

    private static String dump(byte[] content) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            DBG.printMemmory("t", content);
        } finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }

    @Test
    public void dumpsRowsWithTheirOffsets() {
        String rows = dump("0123456789abcdefAB".getBytes());
        assertTrue(rows.contains("] Title: t;Size:18"));
        assertTrue(rows.contains("] 00000000h: 30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66  0123456789abcdef"));
        assertTrue(rows.contains("] 00000010h: 41 42 "));
        assertTrue(rows.contains("AB" + System.lineSeparator()));

        // A dump shorter than one row has a single row at offset 0.
        assertTrue(dump(new byte[]{(byte) 0xff, 0x41}).contains("] 00000000h: FF 41 "));
    }
}
