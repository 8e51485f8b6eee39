/*
 * Stand-in for the installer runtime's Windows folder lookup (not available here):
 * only what com.util.bean.Platform calls. Reads the folders from the environment.
 */
package com.install4j.api.windows;

import java.io.File;

public class WinFileSystem {

    public static File getProgramFilesDirectory() {
        return fromEnv("ProgramFiles");
    }

    public static File getWindowsDirectory() {
        return fromEnv("SystemRoot");
    }

    private static File fromEnv(String name) {
        String value = System.getenv(name);
        return value == null ? null : new File(value);
    }
}
