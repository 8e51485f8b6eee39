/*
 * Answers reference queries on the heap snapshot by walking object references and feeding them to
 * a visitor. visitRef turns an instance, an object array or a class into key records for that
 * visitor. The public collectors go through a page of objects; incoming queries walk the referrers
 * of each object. Results are merged either into ReferenceAggregate maps keyed by EntryKey or into
 * object-id pages, and filter chains then walk referrers again through ReferenceFinder. Aggregates
 * are closed in finally blocks, and temporary IntFileStore scopes are closed by
 * try-with-resources.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.data.ObjectRecordReply;
import com.zendeno.core.data.ObjectRecordResponse;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.NamedReferenceClass;
import com.zendeno.core.heap.ObjectList;
import com.zendeno.core.heap.ReferenceAggregate;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ValueRecord;
import com.zendeno.core.recording.Direction;
import com.zendeno.core.report.request.EnabledRequest;
import com.zendeno.core.report.request.ProfileFieldRequest;
import com.zendeno.core.report.request.ReferenceMode;
import com.zendeno.core.report.request.RelationRequest;
import com.zendeno.core.util.collections.lists.IntArrayList;
import com.zendeno.core.util.collections.lists.IntList;
import com.zendeno.core.util.intcollection.IntFileStore;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceCollector {

    private HeapAnalysisSession snapshot;
    private ReferenceFinder fieldVisitor;
    /**
     * Taken from snapshot.isReady at construction. When false, instance-field keys use field index
     * 0, so all fields of a class share one key.
     */
    private boolean includeStatic;

    /**
     * A single mutable record is reused for every visit, so anything kept from it must be copied,
     * as getOrCreate does with keys.
     */
    private MonitorRecord keyBuilder = new MonitorRecord();

    public ReferenceCollector(HeapAnalysisSession snapshot) {
        this.snapshot = snapshot;
        fieldVisitor = new ReferenceFinder(snapshot);
        includeStatic = snapshot.isReady();
    }

    /**
     * Returns the aggregate for key, creating it on first use from the key's type, object id,
     * extra and index. The map stores a copy of the key because callers pass reused objects, such
     * as the key of keyBuilder or the matcher in collectIncoming. Those objects change after the
     * call and would otherwise alter a key already hashed in the map.
     */
    protected static ReferenceAggregate getOrCreate(EntryKey key, Map<EntryKey, ReferenceAggregate> map) {
        ReferenceAggregate agg = map.get(key);
        if (agg == null) {
            agg = new ReferenceAggregate(key.getType(), key.getObjectId(), key.getExtra(), key.getIndex());
            EntryKey sk = new EntryKey().copyFrom(key);
            map.put(sk, agg);
        }

        return agg;
    }

    /**
     * Dispatches one heap entry on its value type; other value types produce no visit.
     */
    private void visitRef(ReferenceVisitor procedure, HeapEntry entry) throws IOException {
        // The entry's length value is the item index that visitOutgoing expects.
        int id = (int)entry.getLength();
        HeapItem dump = snapshot.toObject(entry, false);
        switch (dump.getValueType()) {
            case INSTANCE_OF_CLASS: {
                ClassData classData = dump.getInfo();
                snapshot.visitOutgoing(id, new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                    @Override
                    public boolean visit(int value, int fieldIndex, boolean direct) {
                        try {
                            // Each referenced index becomes one INSTANCE_FIELD visit keyed by the
                            // class address and, when includeStatic is set, by the field index.
                            // This override cannot throw IOException, so a failure is printed and
                            // the walk goes on.
                            procedure.visit(keyBuilder.update(ReferenceType.INSTANCE_FIELD, classData.getAddress(), 0L, includeStatic ? fieldIndex : 0, dump), (long) value);
                        } catch (IOException ex) { ex.printStackTrace(); }
                        return true;
                    }
                });
                break;
            }
            case OBJECT_ARRAY:
                // Array content becomes one visit with a null item; the visitor enumerates the
                // elements itself from the record's source.
                procedure.visit(keyBuilder.update(ReferenceType.CLASS_ARRAY_CONTENT, 0L, 0L, 0, dump), null);
                break;
            case CONCRETE_CLASS:
                visitClassFields(procedure, (ClassDump) dump);
                break;
        }
    }

    private void closeAll(Map<EntryKey, ReferenceAggregate> map) {
        // Called from finally blocks, so aggregates are released when a walk fails too.
        for (ReferenceAggregate agg : map.values()) {
            agg.close();
        }
    }

    private void visitClassFields(ReferenceVisitor procedure, ClassDump cinfo) throws IOException {
        ClassData classData = cinfo.getInfo();
        List<Field2> fields = classData.getStaticFields();
        List<Long> values = (List) cinfo.getData();
        // Without field metadata, each value is visited as a static field with index 0, and
        // constants, arrays, the class loader and the superclass are not visited.
        if (fields == null) {
            for (int i = 0; i < values.size(); i++) {
                procedure.visit(keyBuilder.update(ReferenceType.STATIC_FIELD, classData.getAddress(), 0L, 0, cinfo), values.get(i));
            }
        } else {
            // values is indexed in step with fields; only object-typed fields are visited, each
            // keyed by its position i.
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).isObjectType()) {
                    procedure.visit(keyBuilder.update(ReferenceType.STATIC_FIELD, classData.getAddress(), 0L, i, cinfo), values.get(i));
                }
            }
            for (ValueRecord field : cinfo.getFieldRefs()) {
                procedure.visit(keyBuilder.update(ReferenceType.CONSTANT, classData.getAddress(), 0L, 0, cinfo), field.getObjectId());
            }
            for (ObjectList array : cinfo.getArrayRefs()) {
                procedure.visit(keyBuilder.update(ReferenceType.INTERFACES, classData.getAddress(), 0L, 0, cinfo), array.getObjectId());
            }
            procedure.visit(keyBuilder.update(ReferenceType.CLASS_LOADER, classData.getAddress(), 0L, 0, cinfo), cinfo.getClassLoaderRef().getObjectId());
            if (classData.getSuperclass() != null) {
                // The superclass is passed by the length value of its ClassDump, the same index
                // form visitRef uses; a superclass missing from the object map is skipped.
                ClassDump superRef = (ClassDump) snapshot.getObjectMap().get(classData.getSuperclass());
                if (superRef != null) {
                    procedure.visit(keyBuilder.update(ReferenceType.SUPERCLASS, classData.getAddress(), 0L, 0, cinfo), superRef.getLength());
                }
            }
        }
    }

    /**
     * Groups everything the page's objects reference by reference key. Instances and arrays are
     * walked first, then the page's classes; a class is skipped if it is null, has no name, is
     * named java.lang.Class or has no ClassDump.
     */
    public ObjectRecordReply collectOutgoing(EnabledRequest request) throws IOException {
        ObjectIdSet page = snapshot.getPage(request.getKind());
        Map<EntryKey, ReferenceAggregate> results = new HashMap<>();
        try {
            IntFileStore scope = IntFileStore.createTemp();
            try (scope) {
                boolean includeDirect = request.isEnabled() && snapshot.isReady();
                IncomingCollector collector = new IncomingCollector(snapshot, results, includeDirect, scope);
                Collection<ClassData> classes = page.getObjects();
                // Progress covers objects and classes. With 3 objects and 1 class, count is 4 and
                // the first object reports 1 * 100 / 4 = 25.
                int count = page.size() + classes.size();
                long done = 0;
                for (IntIterator it = page.iterator(); it.hasNext(); ) {
                    int i = it.next();
                    snapshot.reportProgress(ProgressStage.COLLECTING_DATA, ++done * 100 / count);
                    HeapEntry entry = snapshot.getItemData(i);
                    visitRef(collector, entry);
                }
                for (ClassData cls : classes) {
                    if (cls == null || cls.getName() == null || cls.getName().equals("java.lang.Class")) continue;
                    ClassDump cinfo = (ClassDump) snapshot.getObjectMap().get(cls);
                    if (cinfo != null) {
                        snapshot.reportProgress(ProgressStage.COLLECTING_DATA, ++done * 100 / count);
                        visitClassFields(collector, cinfo);
                    }
                }
            }
        } finally {
            // Runs after the scope has been closed, and also when the walk fails.
            closeAll(results);
        }

        return new ObjectRecordReply(new ArrayList<>(results.values()));
    }

    /**
     * Profiles how the page's objects are referenced, grouped by the referencing key. In
     * descending mode, referrers are collected as sets and no filters apply. Otherwise targets are
     * counted or listed once per key, and each filter then replaces an aggregate's listed ids with
     * their referrers through that filter.
     */
    public ObjectRecordResponse collectIncoming(ProfileFieldRequest request) throws IOException {
        VisitedSet reached = new BitVisitedSet();
        Map<EntryKey, ReferenceAggregate> results = new HashMap<>();
        ObjectIdSet page = snapshot.getPage(request.getKind());
        boolean fast = request.isDescending();
        List<NamedReferenceClass> filters = fast ? Collections.emptyList() : request.getFields();
        // Each phase gets an equal progress share. With 2 filters, share is 100 / 3 = 33, so the
        // referrer walk reports 0 to 33 and the filter passes report 33 to 99.
        int share = 100 / (filters.size() + 1);
        try {
            IntFileStore scope = IntFileStore.createTemp();
            try (scope) {
                boolean includeDirect = request.isEnabled() && snapshot.isReady();
                // Filters need the target ids kept, so a non-empty filter list makes
                // CountingCollector use LIST instead of COUNT.
                ResultCollector collector = fast ? new ResultCollector.SetCollector(snapshot, scope) : new ResultCollector.CountingCollector(snapshot, scope, !filters.isEmpty());
                collector.setup(results, includeDirect);
                int count = page.size();
                long done = 0;
                for (IntIterator it = page.iterator(); it.hasNext(); ) {
                    int i = it.next();
                    collector.setIndex(i);
                    snapshot.reportProgress(ProgressStage.COLLECTING_DATA, ++done * share / count);
                    // Each index the iterator yields is walked with visitRef so the collector can
                    // keep that object's references to i. The value -2 is not walked; it marks i
                    // for the pending-item step.
                    for (IntIterator j = snapshot.getIterator(i, true, true); j.hasNext(); ) {
                        int id = j.next();
                        if (id == -2) {
                            reached.add(i);
                        } else {
                            HeapEntry entry = snapshot.getItemData(id);
                            visitRef(collector, entry);
                        }
                    }
                }
                EntryKey matcher = new EntryKey();
                // Each pending item whose id was marked gets an aggregate keyed only by the item's
                // type; in descending mode, null is passed instead of the object data.
                for (com.zendeno.core.decode.HeapItem item : snapshot.getPendingItems()) {
                    int id = (int)item.getId();
                    if (reached.contains(id)) {
                        HeapEntry entry = fast ? null : snapshot.getItemData(id);
                        getOrCreate(matcher.set(item.getType(), 0L, 0L, 0), results).addRecord(ReferenceAggregate.AccumulationMode.SET, entry, snapshot, scope);
                    }
                }
                if (filters.size() > 0) {
                    ObjectIdSet other = snapshot.getPage(request.getLimit());
                    int total = share * filters.size();
                    // With 3 aggregates, 2 filters and share 33, total is 66 and maxProgress is 6,
                    // so the first step reports 1 * 66 / 6 + 33 = 44.
                    int maxProgress = results.size() * filters.size();
                    long progress = 0;
                    for (ReferenceAggregate agg : results.values()) {
                        for (int i = 0; i < filters.size(); i++) {
                            snapshot.reportProgress(ProgressStage.COLLECTING_DATA, ++progress * total / maxProgress + share);
                            NamedReferenceClass finder = filters.get(i);
                            // Takes the ids collected so far and empties the aggregate, so this
                            // filter's results replace them; a null list means there is nothing to
                            // walk.
                            IntCollection list = agg.detachAndReset();
                            if (list != null) {
                                try {
                                    ReferenceFinder.IndexCallback callback;
                                    // Only the last filter restricts results to objects selected
                                    // in the limit page, so intermediate steps can pass through
                                    // objects outside it.
                                    if (i == filters.size() - 1) {
                                        callback = new ReferenceFinder.IndexCallback() {
                                            @Override
                                            public void accept(int index) throws IOException {
                                                if (!other.isSelected(index)) {
                                                    return;
                                                }
                                                agg.addIndexedReference(ReferenceAggregate.AccumulationMode.SET, index, snapshot, scope);
                                            }
                                        };
                                    } else {
                                        callback = new ReferenceFinder.IndexCallback() {
                                            @Override
                                            public void accept(int index) throws IOException {
                                                agg.addIndexedReference(ReferenceAggregate.AccumulationMode.SET, index, snapshot, scope);
                                            }
                                        };
                                    }
                                    for (IntIterator ids = list.iterator(); ids.hasNext(); ) {
                                        fieldVisitor.visitReferrers(ids.next(), finder, callback);
                                    }
                                } finally {
                                    try {
                                        // The detached list is released even if a referrer walk
                                        // fails, and a failure while releasing is printed so it
                                        // does not hide the first error.
                                        ReferenceAggregate.closeQuietly(list);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            closeAll(results);
        }

        return new ObjectRecordResponse(new ArrayList<>(results.values()));
    }

    /**
     * An INCOMING direction goes to the holder-based search; any other direction goes to the
     * outgoing one.
     */
    public ObjectIdSet collectRelations(RelationRequest request) throws IOException {
        if (request.getKind3() == Direction.INCOMING) {
            return collectIncoming(request);
        } else {
            return collectOutgoing(request);
        }
    }

    /**
     * Starts from the holder set and narrows it through each filter in turn by walking referrers.
     * In UNREFERENCED mode it returns the container objects that are not in that result, leaving
     * progress 90 to 100 for subtract.
     */
    private ObjectIdSet collectIncoming(RelationRequest request) throws IOException {
        List<NamedReferenceClass> filters = request.getOrder() == ReferenceMode.HOLDERS ? Collections.emptyList() : request.getItems();
        ObjectIdSet container = snapshot.getPage(request.getCount());
        boolean doSubtract = request.getOrder() == ReferenceMode.UNREFERENCED;
        int total = doSubtract ? 90 : 100;
        int share = total / (filters.size() + 1);
        ObjectIdSet current = collectHolderSet(request, share);

        if (filters.size() > 0) {
            current.clear();
            IntCollection ids = current.getPageStore();
            // The last filter writes into a page that replaces current; earlier filters feed an id
            // list to the next pass.
            ObjectIdSet next = snapshot.replacePage(current, true);
            current = next;
            // A one-slot array lets the callbacks, which need an effectively final variable, reach
            // a list that is renewed each pass.
            IntList[] aggregate = new IntList[1];
            for (int i = 0; i < filters.size(); i++) {
                snapshot.reportProgress(ProgressStage.COLLECTING_DATA, share + i * share / filters.size());
                NamedReferenceClass filter = filters.get(i);
                ReferenceFinder.IndexCallback callback;
                // With filters A and B, pass A collects referrers of the holder ids into a list,
                // and pass B walks referrers of that list, keeping those selected in container.
                if (i == filters.size() - 1) {
                    callback = new ReferenceFinder.IndexCallback() {
                        @Override
                        public void accept(int index) throws IOException {
                            if (!container.isSelected(index)) {
                                return;
                            }
                            next.addRecord(snapshot.getItemData(index), index);
                        }
                    };
                } else {
                    aggregate[0] = new IntArrayList();
                    callback = new ReferenceFinder.IndexCallback() {
                        @Override
                        public void accept(int index) throws IOException {
                            aggregate[0].add(index);
                        }
                    };
                }
                for (IntIterator it = ids.iterator(); it.hasNext(); ) {
                    fieldVisitor.visitReferrers(it.next(), filter, callback);
                }
                ids = aggregate[0];
            }
            aggregate[0] = null;
        }

        current = doSubtract ? subtract(current, container) : current;
        return current;
    }

    /**
     * Returns the objects of second that are not selected in first, in a page that replaces first.
     * Progress starts at 90, so 100 of 200 ids done reports 90 + 100 * 10 / 200 = 95.
     */
    private ObjectIdSet subtract(ObjectIdSet first, ObjectIdSet second) throws IOException {
        first.clear();
        int size = second.size();
        long done = 0;
        ObjectIdSet dest = snapshot.replacePage(first, false);

        for (IntIterator it = second.iterator(); it.hasNext(); ) {
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, 90 + ++done * 10 / size);
            int id = it.next();
            if (!first.isSelected(id)) {
                dest.addRecord(snapshot.getItemData(id), id);
            }
        }
        first.clear();

        return dest;
    }

    /**
     * Collects every object that the page's objects and classes reference through the requested
     * keys. Classes are visited through the heap entry at their ClassDump's length index. A class
     * without a ClassDump still advances progress, so progress ends at 100.
     */
    private ObjectIdSet collectOutgoing(RelationRequest request) throws IOException {
        ObjectIdSet page = snapshot.getPage(request.getKind());
        int count = page.size();
        long done = 0;
        int maxProgress = count + page.getObjects().size();
        ObjectIdSet result = snapshot.createPage(true);
        OutgoingCollector collector = new OutgoingCollector(snapshot, result, request.getBindings());
        for (IntIterator it = page.iterator(); it.hasNext(); ) {
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, ++done * 100 / maxProgress);
            int id = it.next();
            HeapEntry entry = snapshot.getItemData(id);
            visitRef(collector, entry);
        }
        for (ClassData cls : page.getObjects()) {
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, ++done * 100 / maxProgress);
            ClassDump cinfo = (ClassDump) snapshot.getObjectMap().get(cls);
            if (cinfo == null) continue;
            HeapEntry entry = snapshot.getItemData((int)cinfo.getLength());
            visitRef(collector, entry);
        }

        return result;
    }

    /**
     * Scans the page's objects with HolderFinder and fills a page with holders or matched targets;
     * total is the progress share this scan may use.
     */
    private ObjectIdSet collectHolderSet(RelationRequest request, int total) throws IOException {
        ObjectIdSet page = snapshot.getPage(request.getKind());
        Set<ReferenceType> sources = null;
        VisitedSet visited = null;
        List<ClassSummary> holderClasses = null;

        // Only root-type and INSTANCES keys affect this setup. Outside HOLDERS mode, their types
        // are gathered in sources for the pending-item step. In HOLDERS mode, an INSTANCES key
        // turns on class summaries, halves the scan's progress share and ends the loop.
        for (EntryKey key : request.getBindings()) {
            if (!key.getType().isRoot() && key.getType() != ReferenceType.INSTANCES) {
                continue;
            }
            if (request.getOrder() != ReferenceMode.HOLDERS) {
                if (sources == null) {
                    visited = new BitVisitedSet();
                    sources = new HashSet<>();
                }
                sources.add(key.getType());
            } else if (key.getType() == ReferenceType.INSTANCES) {
                holderClasses = new ArrayList<>();
                total /= 2;
                break;
            }
        }

        ObjectIdSet result = snapshot.createPage(request.getOrder() != ReferenceMode.REFERENCED);

        HolderFinder finder = new HolderFinder(snapshot, request.getOrder() == ReferenceMode.HOLDERS, result, request.getBindings());

        int size = page.size();
        long i = 0;
        for (IntIterator it = page.iterator(); it.hasNext(); ) {
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, ++i * total / size);
            int id = it.next();
            finder.begin(id);
            boolean hasChange = false;
            for (IntIterator j = snapshot.getIterator(id, true, true); j.hasNext(); ) {
                int k = j.next();
                // -2 is not an index; it flags the object for the steps after the walk.
                if (k == -2) {
                    hasChange = true;
                    continue;
                }
                HeapEntry entry = snapshot.getItemData(k);
                visitRef(finder, entry);
            }
            if (hasChange) {
                // When class summaries are on, a flagged object that is a class contributes its
                // address as an INSTANCE_OF_CLASS summary. Otherwise, a flagged object the finder
                // did not record is kept for the pending-item check.
                if (holderClasses != null) {
                    HeapEntry actual = snapshot.getItemData(id);
                    if (actual.getValueType() == HeapValueType.CONCRETE_CLASS && actual.getInfo() != null) {
                        holderClasses.add(new ClassSummary(HeapValueType.INSTANCE_OF_CLASS, actual.getInfo().getAddress()));
                    }
                } else if (visited != null && !finder.isFound()) {
                    visited.add(id);
                }
            }
        }
        if (visited != null) {
            // Add reached objects held by pending items of the selected reference types
            for (com.zendeno.core.decode.HeapItem item : snapshot.getPendingItems()) {
                int id = (int)item.getId();
                if (sources.contains(item.getType()) && visited.contains(id)) {
                    // Removing the id means an object is added only once, even when several
                    // pending items share it.
                    visited.remove(id);
                    result.addRecord(snapshot.getItemData(id), id);
                }
            }
        }
        if (holderClasses != null) {
            snapshot.collectSummaries(result, holderClasses, 0, true, total, total);
        }

        return result;
    }

}
