package com.zendeno.agent.util;

import com.util.bean.Platform;
import com.zendeno.agent.NativeLibraryLoader;

import java.io.File;
import java.util.Arrays;

/**
 * File helpers shared by the agent and the native calls: file paths are passed to native code
 * as bytes in the platform encoding.
 */
public class FileContentReader {

    /**
     * Returns the bytes of the file's absolute path, followed by a 0 byte when nullTerminated; null
     * for a null file.
     */
    public static byte[] readBytes(File file, boolean nullTerminated) {
        if (file == null) {
            return null;
        }
        // getBytes encodes with the platform default charset.
        byte[] path = file.getAbsolutePath().getBytes();
        // copyOf pads with one 0 byte. A 7-byte path gives an 8-byte array ending in 0.
        return nullTerminated ? Arrays.copyOf(path, path.length + 1) : path;
    }

    /**
     * Decodes a path given as bytes; a 0 byte ends it.
     */
    public static String readString(byte[] bytes) {
        int length = 0;
        // Without a 0 byte the whole array is decoded. A null array throws NullPointerException.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length);
    }

    /**
     * The agent's native library, in the platform directory under the agent's base directory,
     * where NativeLibraryLoader looks for it last.
     */
    public static File getAgentLibrary() {
        // The flag is true unless the JVM reports a 32-bit data model, so a missing property also
        // gives true.
        File platformDir = new File(Platform.getBaseDirectory(), Platform.getPlatformName(!"32".equals(System.getProperty("sun.arch.data.model"))));
        return new File(platformDir, Platform.getNativeLibraryFileName(NativeLibraryLoader.LIBRARY_BASE_NAME));
    }

    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
