package com.nordemex.commonpos;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends log lines to sign.log in the working folder.
 */
public final class PrintToFile {

    private static final String LOG_FILE = "sign.log";

    public static synchronized void print(String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(LOG_FILE, true))) {
            out.println(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getStackTrace(Throwable t) {
        StringWriter buf = new StringWriter();
        t.printStackTrace(new PrintWriter(buf));
        return buf.toString();
    }
}
