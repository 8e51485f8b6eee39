/*
 * Builds a known object graph in static fields, writes a live heap dump of this JVM and opens it
 * as an HprofSnapshot. The heap views are checked by executing commands on that snapshot. The
 * graph is a chain A, B, C and C's byte[100]; a D holding a three-entry HashMap and byte arrays of
 * lengths 10, 30 and 20; an E whose name is a7; and a LinkedList holding a G. Setup finds the item
 * indices of these objects once. Tests then build object sets with HEAP_DUMP_CREATE_DATASET,
 * passing set numbers from one command to the next, and read them back through the first-page
 * command. The shared snapshot is disposed after the class.
 */
package com.zendeno.core.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.ClassRecordsResponse;
import com.zendeno.core.data.FilteredItemList;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.IndexedListRecord;
import com.zendeno.core.data.ObjectRecordReply;
import com.zendeno.core.data.ObjectRecordResponse;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.RangedItemList;
import com.zendeno.core.data.RecordCollectionResponse;
import com.zendeno.core.data.RecordStatusResponse;
import com.zendeno.core.data.ResultException;
import com.zendeno.core.data.ThreadResponse;
import com.zendeno.core.data.ValueRecord;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.IntPair;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.NamedReferenceClass;
import com.zendeno.core.heap.ReferenceAggregate;
import com.zendeno.core.heap.ReferenceTreeNode;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.SortOrder;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.mapping.NoOpNameMapper;
import com.zendeno.core.recording.Direction;
import com.zendeno.core.recording.FilterMatchType;
import com.zendeno.core.report.request.BaseRequest;
import com.zendeno.core.report.request.ClassRecordRequest;
import com.zendeno.core.report.request.DualIdRequest;
import com.zendeno.core.report.request.EnabledRequest;
import com.zendeno.core.report.request.FilteredIdSetRequest;
import com.zendeno.core.report.request.IdCollectionRequest;
import com.zendeno.core.report.request.ItemCountRequest;
import com.zendeno.core.report.request.LongValueRequest;
import com.zendeno.core.report.request.NullableLongRequest;
import com.zendeno.core.report.request.ObjectRecordRequest;
import com.zendeno.core.report.request.PathQuery;
import com.zendeno.core.report.request.ProfileFieldRequest;
import com.zendeno.core.report.request.QueryRequest;
import com.zendeno.core.report.request.ReferenceQuery;
import com.zendeno.core.report.request.ReferenceMode;
import com.zendeno.core.report.request.RelationRequest;
import com.zendeno.core.report.request.ToggleRequest;
import com.zendeno.core.session.CommandType;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The heap views, each a command answered by the analysis of a dump of this JVM.
 */
public class HeapDumpViewsTest {

    /**
     * Each link of the chain is held by a single field of the object before it, so the objects
     * after A are reachable only through A.
     */
    static class A {
        B b;
    }

    static class B {
        C c;
    }

    static class C {
        byte[] data = new byte[100];
    }

    /**
     * D has two reference fields; setup tells them apart by value type, because sized is an object
     * array.
     */
    static class D {
        Map<String, Integer> map = new HashMap<>();
        /**
         * The lengths are stored unsorted, so sorting by shallow size, largest first, gives the
         * order of indices 1, 2, 0.
         */
        byte[][] sized = {new byte[10], new byte[30], new byte[20]};
    }

    static class E {
        String name = "a7";
    }

    static class G {
    }

    /**
     * G's only holder is this list, which makes it the case for collection content references.
     */
    static LinkedList<Object> listed = new LinkedList<>(Arrays.asList("x", new G(), "y"));
    /**
     * Assigned in setup before the dump, so the path to root from C ends at a static field of this
     * class.
     */
    static A root;
    static D held;
    static E named = new E();
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static HprofSnapshot snapshot;
    /**
     * Item indices in the snapshot, found once in setup and used as ids in every request.
     */
    private static int a, b, c, map, sized;

    @BeforeClass
    public static void dumpThisJvm() throws Exception {
        NativeLibraryLoader.loadNativeLibrary("target/native");
        root = new A();
        root.b = new B();
        root.b.c = new C();
        held = new D();
        held.map.put("one", 1);
        held.map.put("two", 2);
        held.map.put("three", 3);
        File file = new File(tmp.getRoot(), "test.hprof");
        // The second argument of dumpHeap set to true writes only live objects; the graph survives
        // because static fields hold it.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
        snapshot = new HprofSnapshot(null, false, 0x60, file, new NoOpNameMapper(), false);
        a = instance(A.class);
        b = instance(B.class);
        c = instance(C.class);
        // Among D's outgoing references, the object array is taken as sized and any other
        // reference as map.
        for (int field : outgoing(instance(D.class))) {
            if (snapshot.getItemData(field).getValueType() == HeapValueType.OBJECT_ARRAY) {
                sized = field;
            } else {
                map = field;
            }
        }
    }

    @AfterClass
    public static void close() throws Exception {
        snapshot.dispose();
    }

    /**
     * Scans every item index in order and returns the first instance whose class name matches,
     * skipping null entries; it throws AssertionError if none matches. Each class used here has
     * one instance.
     */
    private static int instance(Class<?> cls) throws Exception {
        for (int i = 0; i < snapshot.getItemCount(); i++) {
            HeapEntry e = snapshot.getItemData(i);
            if (e != null && e.getValueType() == HeapValueType.INSTANCE_OF_CLASS && e.getInfo().getName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getName());
    }

    private static int[] outgoing(int id) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The visitor returns true to go on visiting, so every outgoing reference is collected in
        // visit order.
        snapshot.visitOutgoing(id, new ReferenceVisitor() {
            @Override
            public boolean visit(int index, int fieldIndex, boolean weak) {
                ids.add(index);
                return true;
            }
        });
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(CommandType command, SnapshotSerializable request) throws Exception {
        ProfilingData result = snapshot.execute(command, request);
        assertTrue(String.valueOf(result), !result.isFailed());
        return (T) result;
    }

    /**
     * Builds a set in dataset 0 from the given item ids and returns its set number for later
     * commands.
     */
    private static int set(Long... ids) throws Exception {
        HeapDumpSetData set = run(CommandType.HEAP_DUMP_CREATE_DATASET,
                new IdCollectionRequest(0, Arrays.asList(ids), IdCollectionRequest.IdKind.ITEM_ID));
        return set.getSetNumber();
    }

    private static List<HeapItem> items(int set) throws Exception {
        // Returns the first page of at most 10 items, sorted by shallow size with the same flag
        // that gives largest first in pagedSortedObjectList.
        FilteredItemList items = run(CommandType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA, new ItemCountRequest(set, 10, SortOrder.SHALLOW_SIZE, true));
        return items.getItems();
    }

    private static List<Long> page(int set) throws Exception {
        return ids(items(set));
    }

    /**
     * Collects getLength of each item; the tests compare these values with item indices.
     */
    private static List<Long> ids(List<HeapItem> items) {
        List<Long> ids = new ArrayList<>();
        for (HeapItem item : items) {
            ids.add(item.getLength());
        }
        return ids;
    }

    /**
     * Returns the address of the item's class, which the views use as the class id in aggregates
     * and reference paths.
     */
    private static long classOf(int id) throws Exception {
        return snapshot.getItemData(id).getInfo().getAddress();
    }

    /**
     * Finds the instance-field aggregate for the given class id; throws with the whole list if
     * there is none.
     */
    private static ReferenceAggregate aggregate(List<ReferenceAggregate> aggregates, long classId) {
        for (ReferenceAggregate aggregate : aggregates) {
            if (aggregate.getType() == ReferenceType.INSTANCE_FIELD && aggregate.getObjectId() == classId) {
                return aggregate;
            }
        }
        throw new AssertionError(aggregates);
    }

    @Test
    public void pagedSortedObjectList() throws Exception {
        // byte[10], byte[30], byte[20]: largest first, two a page
        List<Long> arrays = new ArrayList<>();
        for (int i : outgoing(sized)) {
            arrays.add((long) i);
        }
        int set = set(arrays.toArray(new Long[0]));
        // The NEXT command continues from the FIRST call on the same set, so the two calls must
        // stay in this order: 30 and 20 first, then 10.
        FilteredItemList first = run(CommandType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA, new ItemCountRequest(set, 2, SortOrder.SHALLOW_SIZE, true));
        FilteredItemList next = run(CommandType.HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA, new ItemCountRequest(set, 2, SortOrder.SHALLOW_SIZE, true));
        assertEquals(Arrays.asList(arrays.get(1), arrays.get(2)), ids(first.getItems()));
        assertEquals(Arrays.asList(arrays.get(0)), ids(next.getItems()));
    }

    @Test
    public void objectsOfAClassFromTheWholeDump() throws Exception {
        // class ids are addresses, above 2^31
        FlaggedListRecord classes = run(CommandType.HEAP_DUMP_DATA_CLASSES, new ToggleRequest(0, false));
        for (ClassSummary summary : classes.getItems()) {
            if (A.class.getName().equals(summary.getName(snapshot.getClassList()))) {
                // A set built from A's class summary must contain only the single A instance.
                HeapDumpSetData set = run(CommandType.HEAP_DUMP_CREATE_DATASET, new ObjectRecordRequest(0, Collections.singletonList(summary), false));
                assertEquals(Collections.singletonList((long) a), page(set.getSetNumber()));
                return;
            }
        }
        throw new AssertionError(A.class.getName());
    }

    @Test
    public void objectWithReferences() throws Exception {
        ThreadResponse item = run(CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new LongValueRequest(0, b));
        assertEquals(B.class.getName(), item.getItem().getInfo().getName());
        // B's one outgoing reference leads to C and its one incoming reference comes from A; a
        // limit of 100 is well above both.
        RecordCollectionResponse out = run(CommandType.HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES, new FilteredIdSetRequest(b, false, null, 0, 100));
        RecordCollectionResponse in = run(CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES, new FilteredIdSetRequest(b, false, null, 0, 100));
        assertEquals(1, out.getRecords().size());
        assertEquals(c, out.getRecords().iterator().next().getSource().getLength());
        assertEquals(1, in.getRecords().size());
        assertEquals(a, in.getRecords().iterator().next().getSource().getLength());
    }

    @Test
    public void elementOfALinkedListIsHeldByTheList() throws Exception {
        // With the flag set, G's single incoming reference is reported as collection content whose
        // source is the LinkedList itself.
        RecordCollectionResponse in = run(CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES, new FilteredIdSetRequest(instance(G.class), true, null, 0, 100));
        assertEquals(1, in.getRecords().size());
        MonitorRecord held = in.getRecords().iterator().next();
        assertEquals(ReferenceType.COLLECTION_CONTENT, held.getType());
        assertEquals(LinkedList.class.getName(), held.getSource().getInfo().getName());
    }

    @Test
    public void aCopiedReferenceKeepsItsKeyWhenTheRecordIsReused() throws Exception {
        RecordCollectionResponse in = run(CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES, new FilteredIdSetRequest(b, false, null, 0, 100));
        MonitorRecord record = in.getRecords().iterator().next();
        // The clone is taken before update overwrites the record, and it must keep its type and
        // index 0.
        MonitorRecord kept = (MonitorRecord) record.clone();
        record.update(ReferenceType.STATIC_FIELD, 0L, 0L, 7, null);
        assertEquals(ReferenceType.INSTANCE_FIELD, kept.getType());
        assertEquals(0, kept.getIndex());
    }

    @Test
    public void missingObjectIsAnError() throws Exception {
        // An index far beyond the item count gives a failed result that names the index, not an
        // exception.
        ProfilingData result = snapshot.execute(CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new LongValueRequest(0, 99999999));
        assertTrue(result.isFailed());
        assertTrue(result.toString(), result.toString().contains("index too large: 99999999"));
    }

    @Test
    public void cumulatedReferencesAndRelation() throws Exception {
        int set = set((long) b);
        // The cumulated views group references by the holder's class: one B.c reference going out,
        // and one reference into B from A's class.
        ObjectRecordReply out = run(CommandType.HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES, new EnabledRequest(set, true));
        ObjectRecordResponse in = run(CommandType.HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES, new ProfileFieldRequest(set, false, 0, new ArrayList<>(), true));
        ReferenceAggregate field = aggregate(out.getRecords(), classOf(b));
        assertEquals(1, field.getCount());
        assertEquals(1, aggregate(in.getRecords(), classOf(a)).getCount());
        // Following that outgoing field aggregate in REFERENCED mode gives the set of objects it
        // points to, which is C alone.
        HeapDumpSetData referenced = run(CommandType.HEAP_DUMP_CREATE_DATASET,
                new RelationRequest(set, Direction.OUTGOING, Collections.singletonList(field), 0, new ArrayList<>(), ReferenceMode.REFERENCED));
        assertEquals(Collections.singletonList((long) c), page(referenced.getSetNumber()));
    }

    @Test
    public void pathsToRootAndBetween() throws Exception {
        RecordStatusResponse toRoot = run(CommandType.HEAP_DUMP_PATH_TO_ROOT, new ReferenceQuery(c, 1, true, false, false));
        List<Long> path = new ArrayList<>();
        MonitorRecord last = null;
        // Descends through the first child at each level; the sources come out as b, then a, and
        // the last record is a static field of this test class.
        for (ReferenceTreeNode node = toRoot.getRecord(); node.childCount() > 0; ) {
            node = node.childIterator().next();
            last = (MonitorRecord) node.getValue();
            path.add(last.getSource().getLength());
        }
        assertEquals(Arrays.asList((long) b, (long) a), path.subList(0, 2));
        assertEquals(ReferenceType.STATIC_FIELD, last.getType());
        assertEquals(HeapDumpViewsTest.class.getName(), last.getSource().getInfo().getName());
        // Records come target first, so the sources are c then b and the holding classes are B's
        // and A's.
        ClassRecordsResponse between = run(CommandType.HEAP_DUMP_PATH_BETWEEN_OBJECTS, new PathQuery(a, c, true, false, false, true, false));
        // target first: B.c holds C, A.b holds B
        List<Long> targets = new ArrayList<>();
        List<Long> holders = new ArrayList<>();
        for (MonitorRecord ref : between.getRecords()) {
            targets.add(ref.getSource().getLength());
            holders.add(ref.getObjectId());
        }
        assertEquals(Arrays.asList((long) c, (long) b), targets);
        assertEquals(Arrays.asList(classOf(b), classOf(a)), holders);
    }

    @Test
    public void retainedSizes() throws Exception {
        long chain = 0;
        // Sums getOffset over a, b, c and C's byte array; because each object is reachable only
        // through the one before it, this sum must equal a's retained size.
        for (int i : new int[] {a, b, c, outgoing(c)[0]}) {
            chain += snapshot.getItemData(i).getOffset();
        }
        assertEquals(chain, snapshot.getRetainedSizeOf(a));
        // Of the set {c, a, b} only a is listed, with the whole chain as its retained size, since
        // b and c lie inside what a retains.
        ResultException biggest = run(CommandType.HEAP_DUMP_DATA_BIGGEST_OBJECTS, new BaseRequest(set((long) c, (long) a, (long) b)));
        assertEquals(Collections.singletonList((long) a), ids(biggest.getItems()));
        assertEquals(chain, biggest.getItems().get(0).getRetainedSize());
        // a's dominated successor is b, which retains the chain minus a's own getOffset.
        RangedItemList dominated = run(CommandType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, new LongValueRequest(0, a));
        assertEquals(Collections.singletonList((long) b), ids(dominated.getItems()));
        assertEquals(chain - snapshot.getItemData(a).getOffset(), dominated.getItems().get(0).getRetainedSize());
        // For the set {a}, both bounds of the deep size equal the chain sum.
        ValueRecord deep = run(CommandType.HEAP_DUMP_DATA_DEEP_SIZE_SET, new BaseRequest(set((long) a)));
        assertEquals(chain, deep.getStart());
        assertEquals(chain, deep.getEnd());
        // Starting from a with nothing excluded, the set holds a and everything it retains, which
        // is the four chain items.
        HeapDumpSetData subtree = run(CommandType.HEAP_DUMP_CREATE_DATASET, new DualIdRequest(0, Collections.singletonList((long) a), Collections.emptyList()));
        assertEquals(new HashSet<>(Arrays.asList((long) a, (long) b, (long) c, (long) outgoing(c)[0])), new HashSet<>(page(subtree.getSetNumber())));
    }

    @Test
    public void biggestObjectsAfterAscendingSort() throws Exception {
        int set = set((long) c, (long) a, (long) b);
        // Sorting the set ascending first must not change which object biggest objects reports.
        run(CommandType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA, new ItemCountRequest(set, 10, SortOrder.RETAINED_SIZE, false));
        ResultException biggest = run(CommandType.HEAP_DUMP_DATA_BIGGEST_OBJECTS, new BaseRequest(set));
        assertEquals(Collections.singletonList((long) a), ids(biggest.getItems()));
    }

    @Test
    public void indexedSetTakesObjectsAfterClear() throws Exception {
        // After clear, the page must accept new records and selections again.
        ObjectIdSet set = snapshot.createPage(true);
        set.addRecord(snapshot.getItemData(a), a);
        set.clear();
        set.addRecord(snapshot.getItemData(b), b);
        set.select(c);
        assertTrue(set.isSelected(b) && set.isSelected(c));
    }

    @Test
    public void histogramQueryAndTraversal() throws Exception {
        // a dump of HotSpot has no allocation times: every object is counted at 0
        int chain = set((long) a, (long) b, (long) c);
        IndexedListRecord chrono = run(CommandType.HEAP_DUMP_DATA_CHRONO, new BaseRequest(chain));
        assertEquals(1, chrono.getItems().size());
        assertEquals(0, chrono.getItems().get(0).getFirst());
        assertEquals(3, chrono.getItems().get(0).getSecond());
        // The single bucket at 0 holds all three objects, so the range (0, 0) selects all three.
        HeapDumpSetData range = run(CommandType.HEAP_DUMP_CREATE_DATASET, new ClassRecordRequest(chain, Collections.singletonList(new IntPair(0, 0))));
        assertEquals(3, range.getObjectCount());

        List<NamedReferenceClass> path = Collections.singletonList(new NamedReferenceClass(ReferenceType.INSTANCE_FIELD, classOf(b), "c"));
        // Only b has a non-null B.c, and the class view of that set shows one class with one
        // instance.
        HeapDumpSetData query = run(CommandType.HEAP_DUMP_CREATE_DATASET, QueryRequest.of(0, path, FilterMatchType.NON_NULL_REFERENCE));
        assertEquals(Collections.singletonList((long) b), page(query.getSetNumber()));
        FlaggedListRecord classes = run(CommandType.HEAP_DUMP_DATA_CLASSES, new ToggleRequest(query.getSetNumber(), false));
        assertEquals(1, classes.getItems().size());
        assertEquals(B.class.getName(), classes.getItems().get(0).getName(snapshot.getClassList()));
        assertEquals(1, classes.getItems().get(0).getInstanceCount());

        // a String's value is a byte[] and a coder since JDK 9
        int e = instance(E.class);
        List<NamedReferenceClass> name = Collections.singletonList(new NamedReferenceClass(ReferenceType.INSTANCE_FIELD, classOf(e), "name"));
        HeapDumpSetData named = run(CommandType.HEAP_DUMP_CREATE_DATASET, QueryRequest.ofNamed(0, name, FilterMatchType.EQUALS, "a7", true));
        assertEquals(Collections.singletonList((long) e), page(named.getSetNumber()));
        // "a[" is a malformed regular expression, so the query ends as a failed result rather than
        // an exception.
        assertTrue(snapshot.execute(CommandType.HEAP_DUMP_CREATE_DATASET, QueryRequest.ofNamed(0, name, FilterMatchType.REGEXP, "a[", true)).isFailed());

        // The map's three keys are Strings and its three values Integers; all names in each list
        // are the same, so page order does not matter.
        assertEquals(Arrays.asList("java.lang.String", "java.lang.String", "java.lang.String"), mapContent(true));
        assertEquals(Arrays.asList("java.lang.Integer", "java.lang.Integer", "java.lang.Integer"), mapContent(false));
    }

    private static List<String> mapContent(boolean keys) throws Exception {
        // Builds a set from the map at index map, with the two flags chosen so that either its
        // keys or its values are taken.
        HeapDumpSetData set = run(CommandType.HEAP_DUMP_CREATE_DATASET, new NullableLongRequest(0, (long) map, keys, !keys));
        List<String> classes = new ArrayList<>();
        for (HeapItem item : items(set.getSetNumber())) {
            classes.add(item.getInfo().getName());
        }
        return classes;
    }
}
