package com.zendeno.agent.triggers.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name and stream helpers for the actions that write snapshots.
 */
class Util {

    /**
     * Appends the suffix unless the name already ends with it. With number, "_1", "_2", ... is
     * inserted before the suffix, taking the first number for which no file exists.
     */
    static String getSnapshotFilename(String fileName, String suffix, boolean number) {
        // Example: "dump.hprof" with suffix ".hprof" has the base "dump". Without number this
        // gives "dump.hprof"; with number, and "dump_1.hprof" present, it gives "dump_2.hprof".
        String baseName = fileName.endsWith(suffix) ? fileName.substring(0, fileName.length() - suffix.length()) : fileName;
        if (!number) {
            return baseName + suffix;
        }
        int i = 1;
        // Only existence is checked; nothing is created here.
        while (new File(baseName + "_" + i + suffix).exists()) {
            i++;
        }
        return baseName + "_" + i + suffix;
    }

    /**
     * Copies the input stream to the output stream until the end of the input. Neither is closed.
     */
    static void pumpStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
