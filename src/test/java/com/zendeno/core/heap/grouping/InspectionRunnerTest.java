/*
 * Takes a live-object heap dump of the running test JVM after building objects for each inspection
 * to flag. It opens the dump once as an HprofSnapshot shared by all tests. Each test sends one
 * request through execute with HEAP_DUMP_CREATE_DATASET. It then finds its result by part of an
 * entry identifier or by the classes in a result page. After the last test, the snapshot is
 * disposed and the temporary files deleted.
 */
package com.zendeno.core.heap.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.a.d.query.grouping.DuplicateArraysRequest;
import com.zendeno.core.a.d.query.grouping.InspectionRequest;
import com.zendeno.core.a.d.query.grouping.ThresholdRequest;
import com.zendeno.core.a.d.query.grouping.WeaklyReferencedRequest;
import com.zendeno.core.a.d.query.grouping.ZeroLengthArraysRequest;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetCollection.HeapDumpSetEntry;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.mapping.NoOpNameMapper;
import com.zendeno.core.session.CommandType;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the inspections on a dump of this JVM, which holds what each of them looks for.
 */
public class InspectionRunnerTest {

    static class Holder {
        /**
         * Stays null in every Holder, so the null-fields inspection reports it for all 3
         * instances.
         */
        Object never;
        Object always = "set";
    }

    static class WeakTarget {
    }

    static class CollidingKey {
        final int id;

        CollidingKey(int id) {
            this.id = id;
        }

        @Override
        public int hashCode() {
            // A constant hash sends all 6 keys to one HashMap bin, while equals by id keeps them 6
            // distinct entries.
            return 42;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CollidingKey && ((CollidingKey) o).id == id;
        }
    }

    /**
     * Static, so everything in this array is still reachable when the live-only dump is written.
     */
    static Object[] held;
    private static File dir;
    private static HprofSnapshot snapshot;

    @BeforeClass
    public static void dumpThisJvm() throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        Map<CollidingKey, Object> map = new HashMap<>();
        // Six keys stay under the eight a HashMap bin needs before it can become a tree, so the
        // entries remain one chain.
        for (int i = 0; i < 6; i++) {
            map.put(new CollidingKey(i), "v");
        }
        int[] content = new int[777];
        Arrays.fill(content, 7);
        WeakTarget target = new WeakTarget();
        // Strings built from char arrays are separate objects with equal text. The array also
        // holds target strongly, besides its weak reference.
        held = new Object[] {
            new String("zendeno duplicate text".toCharArray()), new String("zendeno duplicate text".toCharArray()),
            new String("zendeno duplicate text".toCharArray()),
            content.clone(), content.clone(), content.clone(),
            map, new Holder(), new Holder(), new Holder(),
            target, new WeakReference<>(target),
            new int[0], new int[0],
        };
        dir = Files.createTempDirectory("inspections").toFile();
        File file = new File(dir, "test.hprof");
        // The true argument limits the dump to objects reachable at this point.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
        snapshot = new HprofSnapshot(null, false, 0x20, file, new NoOpNameMapper(), false);
    }

    @AfterClass
    public static void close() throws Exception {
        snapshot.dispose();
        // dir.delete only succeeds on an empty directory, so the files go first.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static Object run(InspectionRequest request) throws Exception {
        return snapshot.execute(CommandType.HEAP_DUMP_CREATE_DATASET, request);
    }

    private static HeapDumpSetEntry entry(Object result, String identifier) {
        for (HeapDumpSetEntry entry : ((HeapDumpSetCollection) result).getEntries()) {
            // Returns the first entry whose identifier contains the text, or null, which
            // assertNotNull turns into a failure.
            if (entry.getIdentifier().contains(identifier)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean holdsClass(Object result, String name) {
        for (ClassData cls : snapshot.getPage(((HeapDumpSetData) result).getSetNumber()).getObjects()) {
            // Null slots in the page are skipped.
            if (cls != null && cls.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void duplicateStrings() throws Exception {
        HeapDumpSetEntry entry = entry(run(new ThresholdRequest(0, InspectionType.DUPLICATE_STRINGS, 5)), "zendeno duplicate text");
        assertNotNull(entry);
        // At least 3, since other strings with this text, such as the literal itself, may also be
        // in the dump.
        assertTrue(entry.getData().getObjectCount() >= 3);
    }

    @Test
    public void duplicateArrays() throws Exception {
        HeapDumpSetEntry entry = entry(run(new DuplicateArraysRequest(0, InspectionType.DUPLICATE_ARRAYS, 700, HeapValueType.INT_ARRAY)), "with size 777");
        assertNotNull(entry);
        // the three clones and their template, still on the stack during the dump
        assertEquals(4, entry.getData().getObjectCount());
    }

    @Test
    public void badlyDistributedHashMap() throws Exception {
        // 6 entries in one chain: 5 of 6 are collisions
        assertNotNull(entry(run(new ThresholdRequest(0, InspectionType.HASH_MAP_DISTRIBUTION, 6)), "80 - 89% enqueued"));
    }

    @Test
    public void alwaysNullField() throws Exception {
        HeapDumpSetEntry entry = entry(run(new InspectionRequest(0, InspectionType.NULL_FIELDS)), "field never of " + Holder.class.getName());
        assertNotNull(entry);
        assertEquals(3, entry.getData().getObjectCount());
    }

    @Test
    public void weaklyReferenced() throws Exception {
        assertTrue(holdsClass(run(new WeaklyReferencedRequest(0, ReferenceKind.WEAK)), WeakTarget.class.getName()));
    }

    @Test
    public void zeroLengthArrays() throws Exception {
        Object result = run(new ZeroLengthArraysRequest(0, InspectionType.ZERO_LENGTH_ARRAYS, HeapValueType.INT_ARRAY));
        // At least 2, since the JVM may hold other empty int arrays besides the two in held.
        assertTrue(((HeapDumpSetData) result).getArrayCount() >= 2);
    }
}
