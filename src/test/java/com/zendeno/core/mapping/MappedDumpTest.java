/*
 * Dumps the live heap while a static field holds an Obf instance. It then opens the dump with a
 * MappingFile built from a small XML map that links the OrderLine name to Obf, and expects the
 * OrderLine name in the class list.
 */
package com.zendeno.core.mapping;

import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.hprof.HprofSnapshot;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappedDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Object held;

    @Test
    public void dumpShowsOriginalClassName() throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        // Keeps the instance reachable, so class Obf is in the live-only dump.
        held = new Obf();
        File mapping = tmp.newFile("yguard.xml");
        Files.write(mapping.toPath(), ("<yguard><map>"
                + "<class name=\"com.zendeno.core.mapping.OrderLine\" map=\"Obf\"/>"
                + "</map></yguard>").getBytes("UTF-8"));
        File dump = new File(tmp.getRoot(), "mapped.hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);

        HprofSnapshot snapshot = new HprofSnapshot(null, false, 0x20, dump, new MappingFile(mapping), false);
        boolean found = false;
        for (ClassData cls : snapshot.getClassList().values()) {
            // With |=, found stays true once any class matches.
            found |= cls.getName().equals("com.zendeno.core.mapping.OrderLine");
        }
        // Disposed before the assertion, so the snapshot is released even when the name is
        // missing.
        snapshot.dispose();
        assertTrue(found);
    }
}

/** Stands for a class an obfuscator renamed. */
class Obf {
}
