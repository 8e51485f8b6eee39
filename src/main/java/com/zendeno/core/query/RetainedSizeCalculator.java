/*
 * Walks the heap graph from the session's pending items, using explicit IntStack work stacks and
 * marking each item index before it is pushed, so each index is queued at most once per walk.
 * retainReachable records the reachable items into a new ObjectIdSet and drops unreached page-0
 * entries from the root set. collectReachable and markReachable fill a BitSet through the shared
 * propagate loop. visitUnmarked then walks from a selection over items that BitSet leaves
 * unmarked, and calculateRetainedSize and createUniqueSet are built on that. createClassesByKind
 * and putSpecialObject register classes by value type, and sumSizes totals record offsets over
 * strong references.
 */
package com.zendeno.core.query;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.HeapItem;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.ProgressReporter;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.nativearray.IntStack;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.sets.ReferenceCursor;
import com.zendeno.core.util.sets.ConfiguredIntSet;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes reachability, summed sizes and retained sizes for a heap snapshot by walking references
 * from work stacks, with a BitSet or ReferenceSet recording which item indexes were
 * already queued.
 */
public class RetainedSizeCalculator {
    /**
     * Both flags are read once, when the class loads, from JVM system properties.
     * keepWeaklyReferenced makes retainReachable and propagate follow weak references; sumSizes
     * and visitUnmarked never follow them.
     */
    private static final boolean keepWeaklyReferenced = Boolean.getBoolean("zendeno.keepWeaklyReferenced");
    /**
     * Only retainReachable reads this flag. There it skips seeding from pending items whose type
     * is a stack reference.
     */
    private static final boolean ignoreStackReferences = Boolean.getBoolean("zendeno.ignoreStackReferences");

    private HeapAnalysisSession snapshot;

    public RetainedSizeCalculator(HeapAnalysisSession snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Classes with an element type are keyed by that type, and java.lang.Class is keyed as
     * CONCRETE_CLASS. Below three entries, synthetic classes are added. With only java.lang.Class
     * found, the map ends with 10 entries: OBJECT_ARRAY plus eight primitive arrays. With two
     * entries, map put replaces any existing primitive-array entry with a synthetic one.
     */
    public Map<HeapValueType,ClassData> createClassesByKind() {
        Map<HeapValueType,ClassData> specialObjects = new HashMap<HeapValueType,ClassData>();
        for (ClassData classData : snapshot.getClassList().values()) {
            HeapValueType type = classData.getElementType();
            if (type != null) {
                specialObjects.put(type, classData);
            } else if (classData.getName().equals("java.lang.Class")) {
                specialObjects.put(HeapValueType.CONCRETE_CLASS, classData);
            }
        }

        if (specialObjects.size() < 3) {
            if (specialObjects.size() == 1) {
                putSpecialObject(specialObjects, HeapValueType.OBJECT_ARRAY);
            }
            putSpecialObject(specialObjects, HeapValueType.BOOLEAN_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.BYTE_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.CHAR_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.SHORT_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.INT_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.LONG_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.FLOAT_ARRAY);
            putSpecialObject(specialObjects, HeapValueType.DOUBLE_ARRAY);
        }
        return specialObjects;
    }

    /**
     * The new ClassData is registered twice: in the caller's map and in the snapshot's class list
     * under its own address.
     */
    public void putSpecialObject(Map<HeapValueType,ClassData> specialObjects, HeapValueType valueType) {
        ClassData classData = new ClassData(valueType);
        specialObjects.put(valueType, classData);
        snapshot.getClassList().put(classData.getAddress(), classData);
    }

    /**
     * Queues a placeholder pending item for each class in page 0, then for each root-set class not
     * already in page 0, so a class in both sets is queued once. The placeholder carries the class
     * dump's length, which the other methods cast to the class object's item index. Null entries
     * and classes without a dump are skipped.
     */
    public void markRoots() throws IOException {
        Set<ClassData> primitives = snapshot.getPage(0).getObjects();
        for (ClassData cd : primitives) {
            if (cd != null) {
                Object classDump = snapshot.getObjectMap().get(cd);
                if (classDump != null) {
                    snapshot.addPendingItem(HeapItem.placeholder(((ClassDump) classDump).getLength()));
                }
            }
        }
        for (ClassData cd : snapshot.getRootSet().getObjects()) {
            if (cd != null) {
                if (!primitives.contains(cd)) {
                    Object classDump = snapshot.getObjectMap().get(cd);
                    if (classDump != null) {
                        snapshot.addPendingItem(HeapItem.placeholder(((ClassDump) classDump).getLength()));
                    }
                }
            }
        }
    }

    /**
     * The caller supplies bits. Any index already set there is treated as visited and is neither
     * seeded nor walked, so callers can pre-exclude items.
     */
    public ObjectIdSet retainReachable(final BitSet bits, final IntFileStore intFileStore) throws IOException {
        ObjectIdSet primitives = snapshot.getPage(0);
        final ObjectIdSet result = ObjectIdSet.create(0, false, snapshot, intFileStore);

        final int itemCount = snapshot.getItemCount();

        try (IntStack queue = new IntStack()) {
            for (HeapItem item : snapshot.getPendingItems()) {
                if (ignoreStackReferences && item.getType().isStackReference()) {
                    continue;
                }
                int index = (int) item.getId();
                // An id of -1 means the pending item has no index and is skipped.
                if (index != -1 && !bits.get(index)) {
                    bits.set(index);
                    queue.push(index);
                }
            }

            final LongArrayList roots = new LongArrayList();
            // the classes markRoots queues later: a reachable instance keeps their class objects
            for (ClassData cd : primitives.getObjects()) {
                if (cd != null) {
                    roots.add(cd.getAddress());
                }
            }
            for (ClassData cd : snapshot.getRootSet().getObjects()) {
                if (cd != null) {
                    roots.add(cd.getAddress());
                }
            }

            final ReferenceVisitor visitor = new ReferenceVisitor() {
                private long progress = 0;

                @Override
                public boolean accept(HeapEntry record) throws IOException {
                    if (record.getInfo() != null) {
                        // Only records whose class address is in roots trigger queuing of their
                        // class object. The index used is the class dump's length.
                        if (((LongSet) roots).contains(record.getInfo().getAddress())) {
                            ClassDump dump = (ClassDump) snapshot.getObjectMap().get(record.getInfo());
                            if (dump != null) {
                                int classIndex = (int) dump.getLength();
                                if (!bits.get(classIndex)) {
                                    bits.set(classIndex);
                                    queue.push(classIndex);
                                }
                            }
                        }
                    }

                    // Progress is accepted records times 100 over the item count. For example,
                    // with 400 items the 200th accepted record reports 50.
                    snapshot.reportProgress(ProgressStage.REMOVING_UNREFERENCED, ++progress * 100 / itemCount);
                    // A record joins result only when addReference returns true, but every
                    // accepted record is marked shown.
                    if (snapshot.addReference(record, record.getId(), true, true)) {
                        result.addRecord(record, record.getId());
                    }
                    snapshot.markAsShown(record, record.getId(), false);
                    return true;
                }

                @Override
                public boolean visit(int referencedItem, int field, boolean weak) throws IOException {
                    // Negative indexes are ignored here. Weak references are followed only when
                    // keepWeaklyReferenced is set.
                    if ((!weak || keepWeaklyReferenced) && referencedItem >= 0) {
                        if (!bits.get(referencedItem)) {
                            try {
                                bits.set(referencedItem);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            queue.push(referencedItem);
                        }
                    }
                    return true;
                }
            };

            // Popping from a stack makes the walk depth-first. Because indexes are marked before
            // they are pushed, each index is popped once.
            while (!queue.isEmpty()) {
                int index = queue.pop();
                snapshot.visitOutgoing(index, visitor);
            }
        }

        // Runs after the walk, so bits holds the final reachable set. Every page-0 item left
        // unmarked is removed from the root set's page store.
        IntIterator pendingItems = primitives.iterator();
        while (pendingItems.hasNext()) {
            int pendingItem = pendingItems.next();
            if (!bits.get(pendingItem)) {
                snapshot.getRootSet().getPageStore().remove(pendingItem);
            }
        }

        // primitives page no longer needed
        primitives.clear();

        return result;
    }

    /**
     * Uses its own ConfiguredIntSet, so each call starts with nothing marked. The set's add
     * returns true only on first insertion, which both deduplicates the input ids and stops
     * revisits. Only strong references are followed.
     */
    public long sumSizes(IntIterator ids) throws IOException {
        // A one-element array lets the anonymous visitor add to a value the method returns.
        final long[] result = new long[1];

        final ReferenceCursor bits = new ConfiguredIntSet();

        try (IntStack queue = new IntStack()) {
            while (ids.hasNext()) {
                int index = ids.next();
                if (bits.add(index)) {
                    queue.push(index);
                }
            }

            while (!queue.isEmpty()) {
                int index = queue.pop();

                snapshot.visitOutgoing(index, new ReferenceVisitor() {
                    @Override
                    public boolean accept(HeapEntry record) throws IOException {
                        result[0] += record.getOffset();
                        return true;
                    }

                    @Override
                    public boolean visit(int referencedItem, int field, boolean weak) throws IOException {
                        if (referencedItem != -1 && !weak && bits.add(referencedItem)) {
                            queue.push(referencedItem);
                        }
                        return true;
                    }
                });
                // Progress is flushed once per popped item.
                snapshot.flushProgress();
            }
        }
        return result[0];
    }

    /**
     * Receives each record reached by visitUnmarked.
     */
    private static interface ObjectVisitor {
        void visit(HeapEntry record);
    }

    /**
     * total starts at 0 and is read after visitUnmarked finishes, so one instance serves one walk.
     */
    private static class SizeAccumulator implements ObjectVisitor {
        long total;

        @Override
        public void visit(HeapEntry record) {
            total += record.getOffset();
        }
    }

    /**
     * Mutates bits: every item it reaches is set. Items already set, whether by collectReachable
     * or earlier in this walk, never reach the visitor. Only strong references are followed. For
     * example, if the roots reach A and a start item references A and B, A is skipped while B and
     * what it alone leads to are visited.
     */
    private void visitUnmarked(IntIterator startItems, final BitSet bits, final ObjectVisitor visitor) throws IOException {
        try (IntStack queue = new IntStack()) {
            while (startItems.hasNext()) {
                int index = startItems.next();
                if (index != -1 && !bits.get(index)) {
                    bits.set(index);
                    queue.push(index);
                }
            }

            while (!queue.isEmpty()) {
                int index = queue.pop();

                snapshot.visitOutgoing(index, new ReferenceVisitor() {
                    @Override
                    public boolean accept(HeapEntry record) throws IOException {
                        visitor.visit(record);
                        return true;
                    }

                    @Override
                    public boolean visit(int referencedItem, int field, boolean weak) throws IOException {
                        if (referencedItem != -1 && !weak && !bits.get(referencedItem)) {
                            bits.set(referencedItem);
                            queue.push(referencedItem);
                        }
                        return true;
                    }
                });
                snapshot.flushProgress();
            }
        }
    }

    public long calculateRetainedSize(ObjectIdSet selected) throws IOException {
        // With exactly one object, the snapshot's stored retained size is returned without walking
        // the heap.
        if (selected.getObjectCount() == 1) {
            // single object - retained size is known
            int selectedItem = selected.iterator().next();
            return snapshot.getRetainedSizeOf(selectedItem);
        } else {
            // Passing the selection as excluded stops marking at the selected items. Whatever the
            // selection reaches that stays unmarked is then summed by visitUnmarked.
            BitSet bits = collectReachable(selected.getIndex(), ProgressStage.CALCULATING_RETAINED_SIZE, 0, 100);
            snapshot.reportProgress(ProgressStage.CALCULATING_RETAINED_SIZE, -1);
            final SizeAccumulator accumulator = new SizeAccumulator();
            visitUnmarked(selected.iterator(), bits, accumulator);
            return accumulator.total;
        }
    }

    public ObjectIdSet createUniqueSet(ReferenceCursor excluded, IntCollection items) throws IOException {
        final ObjectIdSet result = snapshot.createPage(false);

        // Blocks until the dominator-tree phase is reached, before getDominatorTree is read.
        snapshot.awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile dominatorTree = snapshot.getDominatorTree();
        // The fast path applies when exactly one item is excluded and a tree exists. The root
        // passed is the first element of items.
        if (excluded.size() == 1 && dominatorTree != null) {
            addDominatedChildren(dominatorTree, result, items.iterator().next());
        } else {
            // Progress runs from 20 upward. With 1000 items, 500 pops report 20 + 500 * 80 / 1000
            // = 60.
            BitSet bits = collectReachable(excluded, ProgressStage.COLLECTING_DATA, 20, 80);
            snapshot.reportProgress(ProgressStage.COLLECTING_DATA, -1);
            ObjectVisitor visitor = new ObjectVisitor() {
                @Override
                public void visit(HeapEntry record) {
                    result.addRecord(record, record.getId());
                }
            };
            visitUnmarked(items.iterator(), bits, visitor);
        }
        return result;
    }

    /**
     * Adds root and then every dominator-tree descendant to set, resolving each record's class
     * first. Array children are added, but their own children are never read.
     */
    private void addDominatedChildren(DominatorFile dominatorTree, ObjectIdSet set, int root) throws IOException {
        try (IntStack queue = new IntStack()) {
            HeapEntry entry = snapshot.getItemData(root);
            snapshot.resolveRefClass(entry);

            set.addRecord(entry, root);

            queue.push(root);
            // A do-while fits because root is always pushed before the first check.
            do {
                for (int childSource : dominatorTree.readChildren(queue.pop())) {
                    RecordInfo child = snapshot.getItemData(childSource);
                    snapshot.resolveRefClass(child);
                    set.addRecord(child, childSource);
                    if (!child.getValueType().isArray()) {
                        queue.push(childSource);
                    }
                }
            } while (!queue.isEmpty());
        }
    }

    /**
     * Sets item unconditionally, then marks everything it reaches. No exclusions apply and no
     * progress is reported.
     */
    public void markReachable(final BitSet bits, int item) throws IOException {
        try (IntStack queue = new IntStack()) {
            bits.set(item);
            queue.push(item);

            propagate(null, queue, bits, null, 0, 0);
        }
    }

    /**
     * Sized to maxId + 1 so every item index fits. excluded may be null, meaning nothing is
     * excluded.
     */
    public BitSet collectReachable(final ReferenceCursor excluded, ProgressStage stage, long firstPercent, long lastPercent) throws IOException {
        BitSet bits = new BitSet(snapshot.getMaxId() + 1);

        try (IntStack queue = new IntStack()) {
            for (HeapItem item : snapshot.getPendingItems()) {
                // Pending items of type INSTANCES are not used as seeds.
                if (item.getType() != ReferenceType.INSTANCES) {
                    int index = (int) item.getId();
                    if (index != -1 && (excluded == null || !excluded.contains(index)) && !bits.get(index)) {
                        bits.set(index);
                        queue.push(index);
                    }
                }
            }

            propagate(excluded, queue, bits, stage, firstPercent, lastPercent);
        }

        return bits;
    }

    /**
     * Shared by markReachable and collectReachable. accept stores the popped item's record in
     * info, and after each pop that record's class object is pushed through the same visit check,
     * so exclusion and the bits test still apply.
     */
    private void propagate(final ReferenceCursor excluded, final IntStack queue, final BitSet bits, final ProgressStage stage, final long firstPercent, final long lastPercent) throws IOException {
        final RecordInfo[] info = new RecordInfo[1];
        final ReferenceVisitor visitor = new ReferenceVisitor() {
            @Override
            public boolean accept(HeapEntry item) throws IOException {
                info[0] = item;
                return true;
            }

            @Override
            public boolean visit(int referencedItem, int fieldNumber, boolean weak) throws IOException {
                if (referencedItem != -1 &&
                        (keepWeaklyReferenced || !weak) &&
                        (excluded == null || !excluded.contains(referencedItem)) &&
                        !bits.get(referencedItem)) {
                    bits.set(referencedItem);
                    queue.push(referencedItem);
                }
                return true;
            }
        };

        // the class object of each visited instance is reachable as well
        final Set<ClassData> visitedClasses = new HashSet<ClassData>();

        int itemCount = snapshot.getItemCount();

        long progress = 0;

        while (!queue.isEmpty()) {
            int index = queue.pop();
            snapshot.visitOutgoing(index, visitor);

            // visitedClasses.add returns false after a class's first instance, so each class dump
            // is looked up once per call. Class objects themselves do not trigger this lookup.
            if (info[0] != null && info[0].getValueType() != HeapValueType.CONCRETE_CLASS &&
                    info[0].getInfo() != null && visitedClasses.add(info[0].getInfo())) {
                ClassDump classDump = (ClassDump) snapshot.getObjectMap().get(info[0].getInfo());
                if (classDump != null) {
                    visitor.visit((int) classDump.getLength(), -1, false);
                }
            }

            // stage is null when called from markReachable, which skips progress reporting.
            if (stage != null) {
                snapshot.reportProgress(stage, firstPercent + ++progress * lastPercent / itemCount);
            }
        }
    }
}
