/*
 * Builds a small portable heap dump byte by byte, writes it to a temporary file and opens it with
 * PhdSnapshot, then checks the class histogram, outgoing references, synthetic roots, the
 * object-array class name and incoming references. The helpers share the buffer and the running
 * address in current, so records must be written in ascending address order, as the file lays them
 * out. A second test expects a zero-length file to fail with an IOException.
 */
package com.zendeno.core.d.phd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.RecordCollectionResponse;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.mapping.NoOpNameMapper;
import com.zendeno.core.report.request.FilteredIdSetRequest;
import com.zendeno.core.session.CommandType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhdSnapshotTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * Address of the last record written, and the base of every address delta. Code that writes an
     * address byte by hand must update it too. JUnit creates a new instance for each test, so each
     * test starts from zero.
     */
    private long current;

    /**
     * Runs once before the tests of this class.
     */
    @BeforeClass
    public static void nativeLibrary() {
        NativeLibraryLoader.loadNativeLibrary("target/native");
    }

    /** Addresses are written as deltas from the previous record address, in units of 4 bytes. */
    private void address(long address) throws IOException {
        // Assumes 4-byte aligned addresses. For example, the first class at 0x1000, with current
        // at 0, writes 0x400, and the next class at 0x1100 writes 0x40.
        out.writeInt((int) ((address - current) / 4));
        current = address;
    }

    private void classRecord(long address, int instanceSize, long superId, String name) throws IOException {
        out.writeByte(6);
        out.writeByte(0x80); // 4-byte address delta, no slots
        address(address);
        out.writeInt(instanceSize);
        // The super class is written as its address cut to an int, and java/lang/Object passes 0.
        // The slash-form name comes back dotted, as com.acme.Node.
        out.writeInt((int) superId);
        out.writeUTF(name);
        out.writeInt(0);
    }

    /** Long instance form (tag 4) and object array (tag 5): 4-byte address and reference deltas. */
    private void objectRecord(int tag, long address, long classId, long... refs) throws IOException {
        out.writeByte(tag);
        out.writeByte(0xA0);
        address(address);
        out.writeInt((int) classId);
        out.writeInt(refs.length);
        for (long ref : refs) {
            // References are relative to the object's own address, not to current. So 0x2000
            // pointing at 0x2010 writes 4, and 0x2010 pointing back writes -4.
            out.writeInt((int) ((ref - address) / 4));
        }
    }

    @Test
    public void opensHandMadeDumpWithHistogramReferencesAndRoots() throws Exception {
        out.writeUTF("portable heap dump");
        out.writeInt(4);
        out.writeInt(0x4); // written by J9, 4-byte ids
        out.writeByte(1);
        out.writeByte(4);
        out.writeUTF("test vm");
        out.writeByte(2);
        out.writeByte(2);
        classRecord(0x1000, 8, 0, "java/lang/Object");
        classRecord(0x1100, 16, 0x1000, "com/acme/Node");
        objectRecord(4, 0x2000, 0x1100, 0x2010);
        objectRecord(4, 0x2010, 0x1100, 0x2000);
        objectRecord(4, 0x2020, 0x1100);
        out.writeByte(0x20 | 6 << 2); // short int[] form, 1-byte address delta and length
        out.writeByte(4);
        // The raw address byte 4 moves 4 × 4 = 16 bytes, from 0x2020 to 0x2030. address() is
        // bypassed, so current is set here to keep later deltas right.
        current = 0x2030;
        out.writeByte(5);
        // The array at 0x2040 holds 0x2000 and 0x2020, which makes it the only referrer of 0x2020.
        objectRecord(5, 0x2040, 0x1100, 0x2000, 0x2020);
        out.writeByte(3);
        File file = tmp.newFile("test.phd");
        Files.write(file.toPath(), bytes.toByteArray());

        PhdSnapshot snapshot = new PhdSnapshot(null, true, 0x20, file, new NoOpNameMapper(), false);

        ClassData node = null;
        for (ClassData cls : snapshot.getClassList().values()) {
            if (cls.getName().equals("com.acme.Node")) {
                node = cls;
            }
        }
        // Only the three tag-4 records count as Node instances; the array of Node does not.
        assertEquals(3, node.getLayout().getInstanceCount());
        // 7 items: 2 classes, 3 Node instances, the int array and the object array.
        assertEquals(7, snapshot.getItemCount());

        int first = snapshot.lookupAddressIndex(0x2000L);
        final List<Integer> targets = new ArrayList<>();
        snapshot.visitOutgoing(first, new ReferenceVisitor() {
            @Override
            public boolean visit(int index, int field, boolean special) {
                targets.add(index);
                return true;
            }
        });
        assertEquals(1, targets.size());
        assertEquals(snapshot.lookupAddressIndex(0x2010L), (int) targets.get(0));

        // both classes are sticky roots; each unreached group gets one synthetic root
        int sticky = 0;
        List<Long> unknown = new ArrayList<>();
        for (com.zendeno.core.decode.HeapItem root : snapshot.getPendingItems()) {
            if (root.getType() == ReferenceType.STICKY_CLASS) {
                sticky++;
            } else if (root.getType() == ReferenceType.UNKNOWN) {
                unknown.add(root.getId());
            }
        }
        assertEquals(2, sticky);
        // Root ids are item indexes widened to long, hence the casts. Of the cycle 0x2000/0x2010,
        // only 0x2000 gets a synthetic root.
        assertTrue(unknown.contains((long) first));
        assertTrue(!unknown.contains((long) snapshot.lookupAddressIndex(0x2010L)));

        // the object array is of Node, and incoming references answer after the analysis is stored (true above)
        assertEquals("[Lcom.acme.Node", snapshot.getItemData(snapshot.lookupAddressIndex(0x2040L)).getInfo().getName());
        RecordCollectionResponse in = (RecordCollectionResponse) snapshot.execute(CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES,
                new FilteredIdSetRequest(snapshot.lookupAddressIndex(0x2020L), false, null, 0, 100));
        // The first incoming record's source, read through getLength, must be the index of the
        // array at 0x2040.
        assertEquals(snapshot.lookupAddressIndex(0x2040L), in.getRecords().iterator().next().getSource().getLength());
        snapshot.dispose();
    }

    @Test
    public void emptyFileIsRejected() throws Exception {
        File file = tmp.newFile("empty.phd");
        try {
            new PhdSnapshot(null, false, 0x20, file, new NoOpNameMapper(), false);
            fail();
        } catch (IOException e) {
            // Compares the exact message text, so any change to the wording breaks this test.
            assertEquals("file to short", e.getMessage());
        }
    }
}
