/*
 * Builds SlotTable instances with null as the second argument. It checks that a one-row table
 * visits its single row with the link that was set, and that getFile gives null. Both tests flush
 * in finally, so flush runs even when an assertion fails.
 */
package com.zendeno.core.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendeno.agent.NativeLibraryLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlotTableTest {

    @BeforeClass
    public static void loadNative() {
        NativeLibraryLoader.loadNativeLibrary("target/native");
    }

    @Test
    public void oneRowTableIsVisited() throws Exception {
        SlotTable table = new SlotTable(1, null);
        try {
            table.getSlot(0).setFirst(7);
            final List<Integer> firsts = new ArrayList<Integer>();
            // With one row, visitLinks must run exactly once and see the 7 set through getSlot(0).
            table.visit(new SlotTable.Visitor() {
                @Override
                public void visitLinks(int index, SlotTable.Links links) throws IOException {
                    firsts.add(links.getFirst());
                }
            });
            assertEquals(1, firsts.size());
            assertEquals(7, firsts.get(0).intValue());
        } finally {
            table.flush();
        }
    }

    @Test
    public void temporaryTableHasNoOutputFile() throws Exception {
        SlotTable table = new SlotTable(2, null);
        try {
            assertNull(table.getFile());
        } finally {
            table.flush();
        }
    }
}
