/*
 * Stand-in for the installer runtime's Windows drive query (not available here):
 * only what com.util.bean.Platform calls. Answers 3 (a fixed drive) for a root
 * that exists with space on it, 0 (unknown) otherwise.
 */
package com.install4j.runtime.installer.platform.win32;

import java.io.File;

public class FolderInfo {

    public static int getDriveType(String path) {
        File root = new File(path);
        return root.exists() && root.getTotalSpace() > 0 ? 3 : 0;
    }
}
