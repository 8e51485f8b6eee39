/*
 * Builds a five-object graph with root 0 and runs RetainedSizeCalculator with the Java backends.
 * It checks each object's retained size and the dominator tree's children.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.decode.GraphSession;
import com.zendeno.core.memory.Bits;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.nativearray.NativeIntStore;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RetainedSizeCalculatorTest {

    @BeforeClass
    public static void javaBackends() {
        // Set before the calculator is built, along with loading the native library.
        System.setProperty("zendeno.javaRetainedSizes", "true");
        System.setProperty("zendeno.javaDominatorWriter", "true");
        NativeLibraryLoader.loadNativeLibrary("target/native");
    }

    /** 0 -> 1 -> 3 -> 4 and 0 -> 2 -> 3: object 3 is reached on two paths, so only 0 dominates it. */
    @Test
    public void dominatorTreeAndRetainedSizes() throws Exception {
        // Adjacency lists indexed by object, with root 0.
        GraphSession session = new GraphSession(new int[][] { { 1, 2 }, { 3 }, { 3 }, { 4 }, {} }, 0);
        long[] shallow = { 8, 16, 24, 32, 40 };
        NativeIntStore sizes = new NativeIntStore(shallow.length);
        for (int i = 0; i < shallow.length; i++) {
            sizes.set(i, Bits.shiftToInt(shallow[i], HeapAnalysisSession.ID_SIZE));
        }
        try (RetainedSizeCalculator calculator = new RetainedSizeCalculator(session, sizes)) {
            DominatorFile tree = calculator.compute(session.newProgressReporter());
            NativeArrayBase retained = calculator.getResult();
            // The root retains everything: 8+16+24+32+40 = 120.
            assertEquals(120, retained.get(0));
            assertEquals(16, retained.get(1));
            assertEquals(24, retained.get(2));
            // Object 3 keeps only its own 32 and object 4's 40, giving 72.
            assertEquals(72, retained.get(3));
            assertEquals(40, retained.get(4));
            // -1 reads the children above the root, which are just object 0.
            assertArrayEquals(new int[] { 0 }, tree.readChildren(-1));
            assertArrayEquals(new int[] { 1, 2, 3 }, sorted(tree.readChildren(0)));
            assertArrayEquals(new int[] { 4 }, tree.readChildren(3));
            assertEquals(3, tree.retainedSize(4));
            tree.flush();
        }
    }

    /**
     * Sorts in place, because the order of readChildren's result is not part of what is checked.
     */
    private static int[] sorted(int[] values) {
        java.util.Arrays.sort(values);
        return values;
    }
}
