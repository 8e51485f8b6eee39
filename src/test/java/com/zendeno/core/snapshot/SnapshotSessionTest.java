package com.zendeno.core.snapshot;

import com.zendeno.agent.NativeLibraryLoader;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A saved snapshot is read by the host, whose stand-in holds no licence: the load ends the process
 * at the licence check. It runs in a headless child JVM (main below), since the exit is the
 * process's own.
 */
public class SnapshotSessionTest {

    @Test
    public void savedSnapshotEndsAtTheLicenceCheck() throws Exception {
        // The child reuses this JVM's executable and arguments, adds headless mode and the test
        // class path, and runs main below.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), SnapshotSessionTest.class.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // The child must exit within 60 s with code 1 and print the message to its merged
            // output.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
            assertTrue(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("License error: aborting"));
        } finally {
            // Ends the child if the wait ran out.
            process.destroyForcibly();
        }
    }

    public static void main(String[] args) throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        File file = File.createTempFile("saved", ".jps");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // Six copies of the same 5 bytes, 30 bytes in all.
            for (int i = 0; i < 6; i++) {
                out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D, 0});
            }
        }
        // The open is expected to end the process at the licence check with exit code 1.
        SnapshotSession.open(file, null);
    }
}
