/*
 * Collects heap object indices picked by a query, keeps running counts and shallow-size totals by
 * kind as they are added, and serves them back in pages sorted by retained size, shallow size or
 * allocation time. Objects enter through select, addRecord or addObject; ids go into pageStore in
 * insertion order, and an index, when present, decides whether each id is stored. page must first
 * be called with refresh, which picks an order and starts the iterator that later calls continue.
 * Sorting copies the ids into native stores, merge sorts them by a key read from the session, and
 * swaps in a rebuilt pageStore. writeFields and readFields persist the state in one fixed order.
 */
package com.zendeno.core.decode;

import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.query.RetainedSizeCalculator;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.SortOrder;
import com.zendeno.core.data.FilteredItemList;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.sets.VisitedSet;
import com.zendeno.core.util.sets.AdaptiveIntSet;
import com.zendeno.core.util.sets.AllocationIdSetFactory;
import com.zendeno.core.util.sets.ReferenceCursor;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of heap object indices with statistics, sorting and paging.
 */
public class ObjectIdSet {

    /**
     * Size passed to every LazyHandle created here, both for the initial store and for each store
     * that sortIndex rebuilds.
     */
    public static final int PAGE_SIZE = 5_000;

    /**
     * page applies no default sort to sets above this count. The value can be set with the system
     * property zendeno.defaultSortThreshold.
     */
    public static final int DEFAULT_SORT_THRESHOLD = Integer.getInteger("zendeno.defaultSortThreshold", 5_000_000);

    /**
     * Ranges shorter than this, for example 6 ids, are sorted by insertion sort inside mergeSort
     * instead of being split further.
     */
    private static final int INSERTION_SORT_THRESHOLD = 7;

    
    // fields ///////////////////////////////////////////////////////////////////////

    private Set<ClassData> objects = new HashSet<>();
    /**
     * Holds the classes of CONCRETE_CLASS objects added while level is above 0; unlike objects,
     * this set is neither written nor read by the serializer.
     */
    private Set<ClassData> classObjects = new HashSet<>();
    /**
     * Holds every stored id in insertion order until sortIndex replaces it with a sorted copy;
     * size, iterator and paging all read from it.
     */
    private AdaptiveIntSet pageStore;
    /**
     * Lookup set of the ids: built up front when indexed, otherwise rebuilt lazily by getIndex,
     * and dropped by clear and sortIndex.
     */
    private ReferenceCursor index;

    /**
     * Given at creation; level 0 lets getLargestObjects read the dominator tree roots directly,
     * and a level above 0 makes addObject record class objects.
     */
    private int level;
    private final boolean indexed;

    /**
     * CONCRETE_CLASS and INSTANCE_OF_CLASS objects count into classObjectCount and
     * classShallowSize; every other kind counts into instanceCount and instanceShallowSize.
     */
    private int classObjectCount;
    private int instanceCount;
    private long classShallowSize;
    private long instanceShallowSize;
    
    /**
     * Stays true while every non-class object added has the same kind and, for OBJECT_ARRAY, the
     * same class address in soleObjectId; getUniformKind and isSimpleSet read it.
     */
    private boolean singleKind = true;
    private HeapValueType kind;
    private long soleObjectId;

    private boolean concreteClassSeen;

    private HeapAnalysisSession snapshot;
    /**
     * Paging cursor, reset by page on refresh and by resort, and advanced by each page call.
     */
    private IntIterator sortedIterator;
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private boolean ascending = false;

    /**
     * resolvedCount counts objects added with a length above 0, whose lengths set maxValue and
     * minValue; unresolvedCount counts the rest, and minValue stays Integer.MAX_VALUE when no
     * object had a length.
     */
    private int resolvedCount = 0;
    private int unresolvedCount = 0;
    private int maxValue = 0;
    private int minValue = Integer.MAX_VALUE;

    /**
     * Cached results of getDeepSize and getSelectionDeepSize.
     */
    private long deepSize;
    private long selectionDeepSize;

    private FlaggedListRecord filter;


    // construction //////////////////////////////////////////////////////////////////

    public static ObjectIdSet create(int level, boolean indexed, HeapAnalysisSession snapshot, IntFileStore fileStore) {
        return new ObjectIdSet(level, indexed, snapshot, fileStore);
    }

    public static ObjectIdSet read(
            DataInput in,
            HeapAnalysisSession snapshot,
            IntFileStore fileStore
    ) throws IOException {
        // Uses a placeholder level and indexed false: readFields overwrites level, and no index
        // exists until getIndex builds one from the ids read.
        ObjectIdSet result = new ObjectIdSet(-1, false, snapshot, fileStore);
        result.readFields(in);
        return result;
    }

    private ObjectIdSet(int level, boolean indexed, HeapAnalysisSession snapshot, IntFileStore fileStore) {
        this.level = level;
        this.indexed = indexed;
        this.snapshot = snapshot;
        pageStore = new AdaptiveIntSet(new AdaptiveIntSet.LazyHandle(PAGE_SIZE, fileStore));
        if (indexed) {
            // An indexed set builds its lookup up front, sized by the snapshot's item count, so
            // select and addObject can test each id before storing it.
            index = AllocationIdSetFactory.createIntSet(0, snapshot.getItemCount());
        }
    }
    
    private void readFields(DataInput in) throws IOException {
        // Fields are read in exactly the order writeFields writes them; changing one side without
        // the other misaligns every value that follows.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Each class is stored by global address and looked up in the snapshot's class list
            // after conversion to a local address.
            ClassData clazz = snapshot.getClassList().get(snapshot.toLocalAddress(in.readLong()));
            objects.add(clazz);
        }
        pageStore.readFrom(in);
        level = in.readInt();
        classObjectCount = in.readInt();
        instanceCount = in.readInt();
        classShallowSize = in.readLong();
        instanceShallowSize = in.readLong();
        singleKind = in.readBoolean();
        int kindCode = in.readInt();
        // A code of 0 stands for a null kind, matching what writeFields writes.
        if (kindCode != 0) {
            kind = HeapValueType.fromCode(kindCode);
        }
        soleObjectId = snapshot.toLocalAddress(in.readLong());
        sortOrder = SortOrder.valueOf(in.readUTF());
        ascending = in.readBoolean();
        resolvedCount = in.readInt();
        unresolvedCount = in.readInt();
        maxValue = in.readInt();
        minValue = in.readInt();
        deepSize = in.readLong();
        selectionDeepSize = in.readLong();
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(objects.size());
        for (ClassData clazz : objects) {
            // A null class is written as 0.
            out.writeLong(clazz == null ? 0 : snapshot.toGlobalAddress(clazz.getAddress()));
        }
        pageStore.writeTo(out);
        out.writeInt(level);
        out.writeInt(classObjectCount);
        out.writeInt(instanceCount);
        out.writeLong(classShallowSize);
        out.writeLong(instanceShallowSize);
        out.writeBoolean(singleKind);
        out.writeInt(kind != null ? kind.getCode() : 0);
        out.writeLong(snapshot.toGlobalAddress(soleObjectId));
        out.writeUTF(sortOrder.name());
        out.writeBoolean(ascending);
        out.writeInt(resolvedCount);
        out.writeInt(unresolvedCount);
        out.writeInt(maxValue);
        out.writeInt(minValue);
        out.writeLong(deepSize);
        out.writeLong(selectionDeepSize);
    }

    /**
     * Frees the lookup and compacts the store; the ids remain, and getIndex rebuilds the lookup on
     * demand.
     */
    public void clear() {
        index = null;
        pageStore.compact();
    }

    public IntCollection getPageStore() {
        return pageStore;
    }

    public IntIterator iterator() {
        return pageStore.iterator();
    }

    /** The number of elements in this list. */
    public int size() {
        return pageStore.size();
    }

    public int getLevel() {
        return level;
    }
    /**
     * The set of classes used among the objects added to this set. May contain null.
     */
    public Set<ClassData> getObjects() {
        return objects;
    }

    public Set<ClassData> getClassObjects() {
        return classObjects;
    }

    /**
     * Checks if the given id was selected (has been added).
     *
     * @param index
     * @return true if the object was selected.
     */
    public boolean isSelected(int index) {
        // Negative indices are never selected, and no lookup is built for them.
        if (index < 0) {
            return false;
        }
        return getIndex().contains(index);
    }

    public boolean hasConcreteClass() {
        return concreteClassSeen;
    }

    /** All selected ids as set. */
    public ReferenceCursor getIndex() {
        // Built from the stored ids on first use, sized from the current count and the snapshot's
        // item count.
        if (index == null) {
            index = AllocationIdSetFactory.createIntSet(pageStore.size(), snapshot.getItemCount());
            index.addAll(pageStore);
        }
        return index;
    }


    // by ID /////////////////////////////////////////////////////////////////////////

    /**
     * Notes that a new object has been selected. When indexed, the id is only added if the index accepts it.
     * @param objIndex an object index
     */
    public void select(int objIndex) {
        // When indexed, the id is stored only if the index add reports true; when not indexed,
        // every call stores it, so repeated ids are kept. No statistics change either way.
        if (!indexed || getIndex().add(objIndex)) {
            pageStore.add(objIndex);
        }
    }

    /**
     * Notes a new object from its record; a null record is ignored.
     *
     * @param RecordInfo
     * @param id
     */
    public void addRecord(RecordInfo RecordInfo, int id) {
        if (RecordInfo != null) {
            // getInfo supplies the class, getSize the length counted in the statistics, and
            // getOffset the shallow size.
            addObject(id, RecordInfo.getValueType(), RecordInfo.getInfo(), RecordInfo.getSize(), RecordInfo.getOffset());
        }
    }

    /**
     * Notes a new object.
     *
     * @param heapIndex the index of the object
     * @param valueType   the object kind, see {@link HeapValueType}.
     * @param info the class of the object
     * @param length the length value counted in the statistics, 0 if none
     * @param shallowSize the shallow heap size information
     */
    public void addObject(int heapIndex, HeapValueType valueType, ClassData info, int length, long shallowSize) {
        // -1 marks no object and is ignored before any counter changes.
        if (heapIndex == -1) {
            return;
        }
        // A rejected id leaves all counters untouched, so the statistics count each accepted id
        // once.
        if (indexed && !getIndex().add(heapIndex)) {
            return;
        }
        pageStore.add(heapIndex);
        // Example: adding lengths 4, 0 and 9 gives resolvedCount 2, unresolvedCount 1, maxValue 9
        // and minValue 4.
        if (length > 0) {
            resolvedCount++;
            maxValue = Math.max(maxValue, length);
            minValue = Math.min(minValue, length);
        } else {
            unresolvedCount++;
        }
        if (valueType == HeapValueType.CONCRETE_CLASS) {

            // add class object to class objects if on level > 0
            if (level > 0) {
                classObjects.add(info);
            }

            concreteClassSeen = true;
            // From here on info is the snapshot's class object, so objects receives that entry
            // rather than the class being described.
            info = snapshot.getClassObject();
        }

        if (info != null) {
            objects.add(info);
        }

        {
            // Both class kinds count toward the class totals and never affect singleKind.
            if (valueType == HeapValueType.CONCRETE_CLASS || valueType == HeapValueType.INSTANCE_OF_CLASS) {
                classShallowSize += shallowSize;
                classObjectCount++;
            } else {
                instanceShallowSize += shallowSize;
                instanceCount++;
                // Trace: a first OBJECT_ARRAY of class A sets kind and soleObjectId to A; a second
                // one of class B matches kind but fails the address test, so singleKind turns
                // false and stays false, because later objects skip this block.
                if (singleKind) {
                    if (kind == null || valueType == kind) {
                        // same; do nothing
                    } else {
                        singleKind = false;
                    }
                    // The soleObjectId != 0 test skips the address check while no class has been
                    // recorded yet.
                    if (kind == HeapValueType.OBJECT_ARRAY && soleObjectId != 0 && info != null && soleObjectId != info.getAddress()) {
                        singleKind = false;
                    }
                    if (info != null) {
                        soleObjectId = info.getAddress();
                    }
                    kind = valueType;
                }
            }
        }
    }

    /**
     * Counts the CONCRETE_CLASS and INSTANCE_OF_CLASS objects.
     */
    public int getInstanceCount() {
        return classObjectCount;
    }

    /**
     * Counts the objects of every other kind.
     */
    public int getArrayCount() {
        return instanceCount;
    }

    public int getObjectCount() {
        return instanceCount + classObjectCount;
    }

    /**
     * Shallow total of the class kinds.
     */
    public long getInstanceSize() {
        return classShallowSize;
    }

    /**
     * Shallow total of all other kinds.
     */
    public long getArraySize() {
        return instanceShallowSize;
    }

    /**
     * Returns the class address of the only class when it is not an array class ('['). It returns
     * 0 for several classes, a null class or an array class.
     */
    public long getSingleClassId() {
        // A single class whose name starts with '[' gives 0, as do two or more classes, while a
        // single named class gives its address.
        if (objects.size() == 1) {
            ClassData class1 = objects.iterator().next();
            return class1 != null && class1.getName().charAt(0) != '[' ? class1.getAddress() : 0;
        } else {
            return 0;
        }
    }

    /**
     * Counts the distinct non-null classes in objects whose names do not start with '['.
     */
    public int getNonArrayCount() {
        int count = 0;
        for (ClassData ClassData : objects) {
            if (ClassData != null && ClassData.getName().charAt(0) != '[') {
                count++;
            }
        }
        return count;
    }

    /**
     * singleKind can still be true with kind null when only class kinds were added; the result
     * then carries a null kind.
     */
    public HeapItemClass getUniformKind() {
        if (singleKind) {
            return new HeapItemClass(kind, soleObjectId);
        }
        return null;
    }

    /**
     * sortedIterator is set only when refresh is true, so the first call must refresh; later calls
     * with refresh false continue where the last page stopped and ignore the sort arguments.
     */
    public FilteredItemList page(boolean refresh, int pageSize, SortOrder sortOrder, boolean ascending, IntFileStore fileStore) throws IOException {
        if (refresh) {
            // The default order applies only on refresh, when unsorted and at or below the
            // threshold. It is retained size if available, otherwise shallow size when there are
            // arrays or a single non-array class, and always descending.
            if (sortOrder == SortOrder.UNSORTED && getObjectCount() <= DEFAULT_SORT_THRESHOLD) {
                // Example: 3,000 unsorted objects with arrays and no retained sizes sort by
                // SHALLOW_SIZE descending; with neither arrays nor a single non-array class they
                // stay UNSORTED.
                ascending = false;
                if (snapshot.hasRetained()) {
                    sortOrder = SortOrder.RETAINED_SIZE;
                } else if (getArrayCount() > 0 || getSingleClassId() != 0) {
                    sortOrder = SortOrder.SHALLOW_SIZE;
                }
            }
            resort(sortOrder, ascending, fileStore);
            // Restarts from the first id even when resort kept the previous order.
            sortedIterator = iterator();
        }

        List<HeapItem> objects = new ArrayList<>(pageSize);
        // A page is shorter than pageSize once the iterator runs out, and an empty list means the
        // end has been reached.
        while (objects.size() < pageSize && sortedIterator.hasNext()) {
            HeapItem item = snapshot.loadItem(sortedIterator.next());
            objects.add(item);
        }
        // Reports the order as passed in, or as defaulted above, which resort has also stored in
        // the fields.
        return new FilteredItemList(objects, sortOrder, ascending);
    }

    private void resort(SortOrder newOrder, boolean ascending, IntFileStore fileStore) throws IOException {
        // An unchanged order and direction keep the current store and iterator, so no re-sort
        // runs.
        if (sortOrder == newOrder && this.ascending == ascending) {
            // keep order
        } else {
            sortOrder = newOrder;
            this.ascending = ascending;
            // sortIndex reads the new fields through sortKey, so they must be set first.
            sortIndex(fileStore);
            sortedIterator = iterator();
        }
    }

    public int getResolvedCount() {
        return resolvedCount;
    }

    public int getUnresolvedCount() {
        return unresolvedCount;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    private void sortIndex(IntFileStore fileStore) throws IOException {
        // UNSORTED keeps the current store as it is, although the fields already say UNSORTED.
        if (sortOrder == SortOrder.UNSORTED) {
            return;
        }

        int size = pageStore.size();
        // Two native copies are needed because mergeSort alternates between them, leaving the
        // result in ids; both are closed when the block ends.
        try (NativeIntStore tmpIds = new NativeIntStore(size)) {
            try (NativeIntStore ids = new NativeIntStore(size)) {
                long i = 0;
                IntIterator iter = pageStore.iterator();
                while (iter.hasNext()) {
                    int v = iter.next();
                    tmpIds.set(i, v);
                    ids.set(i, v);
                    i++;
                }

                mergeSort(tmpIds, ids, 0, size, 0);

                // The sorted ids go into a fresh store, the old one is compacted, and index is
                // cleared so getIndex rebuilds it from the new store.
                AdaptiveIntSet pageStore2 = new AdaptiveIntSet(new AdaptiveIntSet.LazyHandle(PAGE_SIZE, fileStore));
                for (int k = 0; k < size; k++) {
                    pageStore2.add(ids.get(k));
                }
                pageStore.compact();
                pageStore2.compact();
                this.pageStore = pageStore2;
                index = null;
            }
        }
    }


    // ======== sort by size ==========================================================

    /**
     * Merge sort of the ids in ya by their sort key, using xa as scratch space.
     *
     * @param xa scratch store holding the same ids.
     * @param ya target store.
     * @param apos start position.
     * @param end end position.
     * @param xpos offset of the source range in xa.
     */
    private void mergeSort(NativeIntStore xa, NativeIntStore ya, int apos, int end, int xpos) throws IOException {
        int len = end - apos;

        // Insertion sort on smallest arrays
        if (len < INSERTION_SORT_THRESHOLD) {
            // Sorts ya in place; xa is not touched in this branch.
            for (int i = apos; i < end; i++) {
                for (int j = i; j > apos && compare(ya.get(j - 1), ya.get(j)) > 0; j--) {
                    swap(ya, j, j - 1);
                }
            }
            return;
        }

        // Recursively sort halves of ya into xa
        int a = apos;
        int b = end;
        // Every call here passes xpos 0, and negating 0 keeps it 0, so bpos equals apos and cbpos
        // equals end.
        int bpos = apos + xpos;
        int cbpos = end + xpos;
        // Addition binds before >>>, so bend is the unsigned midpoint; a range from 0 to 10 splits
        // at 5.
        int bend = bpos + cbpos >>> 1;

        // Roles swap in the recursion: each half is sorted into xa with ya as scratch, which works
        // because both stores start with the same ids.
        mergeSort(ya, xa, bpos, bend, -xpos);
        mergeSort(ya, xa, bend, cbpos, -xpos);

        // If the last key of the left half is not above the first of the right, the halves are
        // already in order and are copied straight into ya.
        if (compare(xa.get(bend - 1), xa.get(bend)) <= 0) {
            for (int i = 0; i < len; i++) {
                ya.set(a + i, xa.get(bpos + i));
            }
            return;
        }

        // Merge sorted halves (now in xa) into ya
        int t;
        for (int i = a, j = bend, k = bpos; i < b; i++) {
            // Takes from the left run while it lasts and its head is not greater, so equal keys
            // keep their left-first order.
            if (j >= cbpos || k < bend && compare(xa.get(k), xa.get(j)) <= 0) {
                t = xa.get(k++);
                ya.set(i, t);
            } else {
                t = xa.get(j++);
                ya.set(i, t);
            }
        }
    }

    private int compare(long o1, long o2) throws IOException {
        long l1 = sortKey((int) o1);
        long l2 = sortKey((int) o2);
        // Turns the key difference into a sign instead of casting it to int, so large sizes cannot
        // flip the result through truncation.
        long diff = l1 - l2;
        return diff == 0 ? 0 : diff > 0 ? 1 : -1;
    }

    private long sortKey(int object) throws IOException {
        long keyValue;
        // Descending order negates the key, so one ascending merge serves both directions; sizes
        // 10 and 30 become -10 and -30, putting 30 first.
        int multiplier = ascending ? 1 : -1;
        if (sortOrder == SortOrder.RETAINED_SIZE) {
            keyValue = multiplier * snapshot.getRetainedSizeOf(object);
        } else {
            // SHALLOW_SIZE reads the record's getOffset and ALLOCATION_TIME reads its getSize; any
            // other order throws.
            RecordInfo RecordInfo = snapshot.getItemData(object);
            switch (sortOrder) {
                case SHALLOW_SIZE:
                    keyValue = multiplier * RecordInfo.getOffset();
                    break;
                case ALLOCATION_TIME:
                    keyValue = multiplier * RecordInfo.getSize();
                    break;
                default: throw new RuntimeException("sort order " + sortOrder + " not known.");
            }
        }
        return keyValue;
    }

    /**
     * swaps two int elements of the store.
     *
     * @param keys
     * @param a
     * @param b
     */
    private static void swap(NativeIntStore keys, int a, int b) {
        int tmp = keys.get(a);
        keys.set(a, keys.get(b));
        keys.set(b, tmp);
    }

    /**
     * returns the largest objects by retained size, skipping objects below an already returned one
     * in the dominator tree.
     *
     * @return
     * @throws IOException
     */
    public List<HeapItem> getLargestObjects(long totalSize) throws IOException {
        List<HeapItem> result = new ArrayList<>();
        int counter = 0;
        long limit = Long.MAX_VALUE;

        // Waits on the DOMINATOR_TREE phase through the session before the tree is read.
        snapshot.awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile tree = snapshot.getDominatorTree();
        // Without a tree the result is empty.
        if (tree != null) {
            // optimization: use precalculated result if the ID set just represents the full tree
            if (level == 0 && !snapshot.isTruncated()) {
                // Example: with totalSize 1,000,000 the cutoff is 2,000; the first 20 children are
                // always kept, and the scan stops at the first later child retaining less than
                // 2,000.
                for (int id : tree.readChildren(-1)) {
                    HeapItem item = snapshot.getObjectAtIndex(id, true);
                    counter++;
                    if (counter > 20 && item.getRetainedSize() < totalSize / 500) {
                        break;
                    }
                    result.add(item);
                }
            } else {
                int count = pageStore.size();
                try (NativeIntStore accumId = new NativeIntStore(count)) {
                    try (NativeIntStore tmpId = new NativeIntStore(count)) {
                        long i = 0;
                        IntIterator iter = pageStore.iterator();
                        while (iter.hasNext()) {
                            int v = iter.next();
                            tmpId.set(i, v);
                            accumId.set(i, v);
                            i++;
                        }
                        // Sorts temporarily by retained size in descending direction, then
                        // restores the previous order and direction.
                        SortOrder temp = sortOrder;
                        boolean dir = ascending;
                        sortOrder = SortOrder.RETAINED_SIZE;
                        ascending = false;
                        mergeSort(tmpId, accumId, 0, count, 0);
                        sortOrder = temp;
                        ascending = dir;
                    }

                    // Holds the ids already returned.
                    VisitedSet done = new BitVisitedSet();

                    // accumId contains the object ids sorted by retained size
                    for (int i = 0; i < count; i++) {
                        int id = accumId.get(i);
                        // Uses the same cutoff as above, except that limit is the retained size of
                        // the last item added, checked before the next id is examined.
                        if (counter < 20 || limit > totalSize / 500) {
                            // Follows the chain of values from tree.retainedSize starting at id; a
                            // negative value ends the walk, path stops it on a repeat, and
                            // reaching an id in done marks this object as lying beneath one
                            // already returned, so it is skipped.
                            int size = tree.retainedSize(id);
                            boolean child = false;
                            VisitedSet path = new BitVisitedSet();
                            while (!child && size >= 0 && path.add(size)) {
                                if (done.contains(size)) {
                                    child = true;
                                } else {
                                    size = tree.retainedSize(size);
                                }
                            }
                            if (!child) {
                                counter++;
                                done.add(id);
                                HeapItem item = snapshot.getObjectAtIndex(id, true);
                                result.add(item);
                                limit = item.getRetainedSize();
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public long getDeepSize() throws IOException {
        // 0 doubles as not yet computed, so a zero result is computed again on every call.
        if (deepSize == 0) {
            // A simple set takes the summed shallow sizes directly instead of running the
            // calculator.
            if (isSimpleSet()) {
                deepSize = getTotalSize();
            } else {
                snapshot.reportProgress(ProgressStage.CALCULATING_DEEP_SIZE, -1);
                RetainedSizeCalculator calculator = new RetainedSizeCalculator(snapshot);
                deepSize = calculator.sumSizes(iterator());
            }
        }
        return deepSize;
    }

    boolean isSimpleSet() {
        // True when only non-class objects of one kind other than OBJECT_ARRAY were added; an
        // empty set also passes.
        return classObjectCount == 0 && singleKind && kind != HeapValueType.OBJECT_ARRAY;
    }

    public long getSelectionDeepSize() throws IOException {
        if (selectionDeepSize == 0) {
            if (isSimpleSet()) {
                selectionDeepSize = getTotalSize();
            } else {
                RetainedSizeCalculator calculator = new RetainedSizeCalculator(snapshot);
                // Unlike getDeepSize, which sums over an iterator of ids, this passes the whole
                // set to the calculator.
                selectionDeepSize = calculator.calculateRetainedSize(this);
            }
        }
        return selectionDeepSize;
    }

    public long getTotalSize() {
        return instanceShallowSize + classShallowSize;
    }

    public boolean isEmpty() {
        // Uses the counters, which only addObject updates, so ids stored through select alone
        // still leave this true.
        return instanceCount + classObjectCount == 0;
    }

    public FlaggedListRecord getFilter() {
        return filter;
    }

    public void setFilter(FlaggedListRecord filter) {
        // A flagged filter is never replaced; a missing or unflagged one is.
        if (this.filter == null || !this.filter.isFlagged()) {
            this.filter = filter;
        }
    }
    
}
