package com.zendeno.core.query;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.TaggedIdSet;
import com.zendeno.core.recording.FilterMatchType;
import com.zendeno.core.recording.IdFlagPair;
import com.zendeno.core.report.request.ClassFileRequest;
import com.zendeno.core.report.request.GroupedRequest;
import com.zendeno.core.report.request.NamedDescriptorRequest;
import com.zendeno.core.report.request.ObjectValueRequest;
import com.zendeno.core.report.request.QueryRequest;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassLoaderRef;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.NamedReferenceClass;
import com.zendeno.core.heap.ObjectList;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ValueRecord;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lists.IdTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to perform the queries required for the heap dump object query.
 */
public class HeapQueryRunner
{
    public static final int MAX_BATCH_SIZE = 10000;
    public static final int MIN_BATCH_SIZE = 200;

    private HeapAnalysisSession snapshot;
    private boolean expressionUsed;

    public HeapQueryRunner(HeapAnalysisSession snapshot)
    {
        this.snapshot = snapshot;
    }

    /**
     * Main method that runs the query.
     *
     * @param queryRequest the query request that describes the conditions
     * @return the data set
     * @throws IOException if a communication error occurs
     */
    public HeapDumpSetData run(QueryRequest queryRequest) throws IOException
    {
        // Reset for each run. After this, the first ClassFileRequest of the run is built with
        // false and every later batch with true.
        expressionUsed = false;

        // A new result page is created before the source page is read. Whether it serves an
        // expression query is decided here, once for the whole run.
        ObjectIdSet set = snapshot.createPage(queryRequest.getKind2() == FilterMatchType.EXPRESSION);

        ObjectIdSet objectIdSet = snapshot.getPage(queryRequest.getKind());
        long amount = 0;
        // the page is processed in batches of about 10% of its size
        int pageSize = objectIdSet.size();
        // Example: a page of 50,000 ids gives 5,000; a page of 1,000 gives 100, raised to 200; a
        // page of 500,000 gives 50,000, capped at 10,000. The batch is counted in reached tree
        // nodes, not in page objects.
        int batchSize = Math.min(Math.max(objectIdSet.size() / 10, MIN_BATCH_SIZE), MAX_BATCH_SIZE);
        List<ObjectMatch> objectMatches = new ArrayList<>(batchSize);
        int traceSize = 0;
        IntIterator iter = objectIdSet.iterator();
        while (iter.hasNext()) {
            // The counter is incremented before the division, so the last object reports exactly
            // 100. The loop only runs when the page has at least one id, so pageSize is never zero
            // here.
            snapshot.reportProgress(ProgressStage.CREATING_DATA_SET, ++amount * 100 / pageSize);
            int objectId = iter.next();
            // A null or empty tree means the path could not be followed from this object, and the
            // object cannot match.
            IdTree t = expandPath(objectId, 0, queryRequest.getItems(), queryRequest.getKind2());
            if (t != null && t.size() > 0) {
                objectMatches.add(new ObjectMatch(objectId, t));
                traceSize += t.size();
            }
            // Once enough tree nodes have accumulated, the batch is evaluated and emptied. Objects
            // whose trees are large can push traceSize well past batchSize before this point is
            // reached.
            if (traceSize >= batchSize) {
                // Any error ends the whole query. Matches already added to the set by earlier
                // batches are then discarded with it.
                String errorMessage = evaluateBatch(objectMatches, set, queryRequest);
                if (errorMessage != null) {
                    return new HeapDumpSetData(errorMessage);
                }
                traceSize = 0;
            }
        }
        // Evaluates the remainder that never reached batchSize. With an empty list, only the
        // expression branch still sends a command; the other branches add nothing.
        String errorMessage = evaluateBatch(objectMatches, set, queryRequest);
        if (errorMessage != null) {
            return new HeapDumpSetData(errorMessage);
        }

        return new HeapDumpSetData(set);
    }

    /**
     * Evaluates the current batch of object matches.
     *
     * @param objectMatches the matches
     * @param matchSet      the set to add matches to
     * @param queryRequest  the query request that describes the conditions
     * @return null if the query was successful, a non-null message describing an error if it wasn't and no
     * data was available
     * @throws IOException if a communication error occurs
     */
    private String evaluateBatch(List<ObjectMatch> objectMatches, ObjectIdSet matchSet, QueryRequest queryRequest) throws
            IOException
    {
        // An empty path leaves lastReferenceClass and lastType null. The primitive instance-field
        // branch then never applies.
        NamedReferenceClass lastReferenceClass = queryRequest.getItems().size() == 0 ? null : queryRequest.getItems().get(queryRequest.getItems().size() - 1);
        ReferenceType lastType = lastReferenceClass == null ? null : lastReferenceClass.getReferenceType();
        try {
            // Expression queries are evaluated only by the live source. For a snapshot without
            // one, no object is added and the result set stays empty.
            if (queryRequest.getKind2() == FilterMatchType.EXPRESSION) { // expressions against live sources only
                if (snapshot.getProgressReporter() instanceof LiveHeapSource) {
                    // The flag passed here lets the request tell the first batch of a run from the
                    // later ones. It has to be read before it is set on the next line.
                    ClassFileRequest classFileRequest = ClassFileRequest.fromClassDirectory(queryRequest.getFile(), queryRequest.getName(), queryRequest.getLabel(), expressionUsed);
                    expressionUsed = true;
                    // No local filter is passed. Every reference in each tree is therefore grouped
                    // for the live evaluation.
                    filterMatches(objectMatches, matchSet, classFileRequest, null);
                    return fetchResult(matchSet, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, classFileRequest);
                }
                return null;
            } else if (queryRequest.getKind2() == FilterMatchType.NON_NULL_REFERENCE) {
                for (ObjectMatch objectMatch : objectMatches) {
                    // The tree is always non-empty at this point, because run only queues
                    // non-empty trees. A match means the path reached some non-null target.
                    if (objectMatch.tree.size() > 0) {
                        HeapEntry heapItemData = snapshot.getItemData(objectMatch.objectId);
                        matchSet.addRecord(heapItemData, objectMatch.objectId);
                    }
                }
                return null;
            } else if (queryRequest.getKind2() == FilterMatchType.NULL_REFERENCE) {
                for (ObjectMatch objectMatch : objectMatches) {
                    boolean nullFound = false;
                    for (int i = 0; i < objectMatch.tree.size() && !nullFound; i++) {
                        // Minus one is the id for a null reference. expandPath keeps it as a leaf
                        // only for NULL_REFERENCE queries.
                        nullFound = objectMatch.tree.get(i) == -1;
                    }
                    if (nullFound) {
                        HeapEntry heapItemData = snapshot.getItemData(objectMatch.objectId);
                        matchSet.addRecord(heapItemData, objectMatch.objectId);
                    }
                }
                return null;
            } else if (!queryRequest.isRecorded()) { // only string comparison left, match against class java.lang.String
                if (queryRequest.getValue() instanceof String) {
                    NamedDescriptorRequest descriptorRequest = new NamedDescriptorRequest(
                        (String)queryRequest.getValue(), queryRequest.getKind2(), queryRequest.isEnabled());
                    ReferenceFilter stringFilter = new ReferenceFilter() {
                        @Override
                        boolean accepts(HeapEntry entry) throws IOException
                        {
                            // Only String instances can be compared locally, and only when the
                            // snapshot holds primitive data. Other entries fall back to the live
                            // request, or are dropped offline.
                            return snapshot.isUsingIds() && entry.getInfo() != null &&
                                entry.getValueType() == HeapValueType.INSTANCE_OF_CLASS &&
                                entry.getInfo().getName().equals("java.lang.String");
                        }

                        @Override
                        boolean matches(HeapEntry entry) throws IOException
                        {
                            return Evaluation.compareString(
                                readStringValue(entry), (String)queryRequest.getValue(),
                                queryRequest.getKind2().getId(), queryRequest.isEnabled());
                        }
                    };
                    filterMatches(objectMatches, matchSet, descriptorRequest, stringFilter);
                    return fetchResult(matchSet, CommandType.HEAP_DUMP_EVAL_TO_STRING, descriptorRequest);
                }
                return null;
            } else {
                // A primitive value in an instance field is matched by reading the last field of
                // the path from its parent instance. expandPath stops one step before the end for
                // this match type.
                if (queryRequest.getKind2() == FilterMatchType.PRIMITIVE_VALUE && lastType == ReferenceType.INSTANCE_FIELD) {
                    ObjectValueRequest objectValueRequest = new ObjectValueRequest(
                        queryRequest.getValue(), queryRequest.getSecondValue(), queryRequest.getKind2(), lastReferenceClass.getHolderId(), lastReferenceClass.getName());
                    ReferenceFilter instanceFieldFilter = new ReferenceFilter() {
                        @Override
                        boolean accepts(HeapEntry entry) throws IOException
                        {
                            // An entry that is not an instance cannot hold the field. It is
                            // accepted, which keeps it out of the live request, and then rejected
                            // in matches.
                            return snapshot.isUsingIds() || entry.getValueType() != HeapValueType.INSTANCE_OF_CLASS;
                        }

                        @Override
                        boolean matches(HeapEntry entry) throws IOException
                        {
                            if (entry.getValueType() != HeapValueType.INSTANCE_OF_CLASS) {
                                return false;
                            }

                            HeapItem parentItem = snapshot.loadItem(entry.getId());
                            return matchesInstanceField(queryRequest, parentItem);
                        }
                    };
                    filterMatches(objectMatches, matchSet, objectValueRequest, instanceFieldFilter);
                    return fetchResult(matchSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, objectValueRequest);
                } else if (queryRequest.getKind2() != FilterMatchType.PRIMITIVE_VALUE && queryRequest.isRecorded()) {
                    // A primitive array query needs an Object[] of boxed values. Any other value
                    // yields no matches.
                    if (!(queryRequest.getValue() instanceof Object[])) {
                        return null;
                    }
                    ObjectValueRequest objectValueRequest = new ObjectValueRequest(
                        (Object[])queryRequest.getValue(), queryRequest.getKind2());
                    // find all primitive arrays of the correct type and compare their content
                    final HeapValueType arrayKind = primitiveArrayKind(queryRequest.getValue());
                    ReferenceFilter primitiveArrayFilter = new ReferenceFilter() {
                        @Override
                        boolean accepts(HeapEntry entry) throws IOException
                        {
                            // Arrays of another kind are accepted and then rejected locally. Only
                            // arrays of the wanted kind are sent for live evaluation, and only
                            // when primitive data is absent. When primitiveArrayKind returns null,
                            // no entry equals it, so nothing is sent.
                            return snapshot.isUsingIds() || entry.getValueType() != arrayKind;
                        }

                        @Override
                        boolean matches(HeapEntry entry) throws IOException
                        {
                            if (entry.getValueType() == arrayKind) {
                                HeapItem parentItem = snapshot.loadItem(entry.getId());
                                if (parentItem != null && parentItem.getData() != null) {
                                    return Evaluation.comparePrimitiveArray(
                                        parentItem.getData(), (Object[])queryRequest.getValue(), queryRequest.getKind2().getId());
                                }
                            }
                            return false;
                        }
                    };
                    filterMatches(objectMatches, matchSet, objectValueRequest, primitiveArrayFilter);
                    return fetchResult(matchSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, objectValueRequest);
                }
            }
            // This is reached for PRIMITIVE_VALUE queries whose last path step is not an instance
            // field, such as a static field. Each tree node is then a class that matchesPath
            // checks locally.
            for (ObjectMatch objectMatch : objectMatches) {
                // at this point only primitive value queries remain
                // the original object is added if one of its paths ends in a matching value
                boolean matchFound = false;
                for (int i = 0; i < objectMatch.tree.size() && !matchFound; i++) {
                    matchFound = matchesPath(objectMatch.tree.get(i), queryRequest);
                }
                if (matchFound) {
                    HeapEntry heapItemData = snapshot.getItemData(objectMatch.objectId);
                    matchSet.addRecord(heapItemData, objectMatch.objectId);
                }
            }
            return null;
        } finally {
            // the batch is emptied for the next round
            objectMatches.clear();
        }
    }

    /**
     * An object of the page together with the tree of ids reached from it along the query path.
     */
    private static class ObjectMatch
    {
        private int objectId;
        private IdTree tree;

        private ObjectMatch(int objectId, IdTree tree)
        {
            this.objectId = objectId;
            this.tree = tree;
        }
    }

    /**
     * Runs an object list filter and filters all requested references.
     *
     * @param objectMatches the list of objects to filter
     * @param matchSet      the object set where to put the results
     * @param objectFilter  the filter to use
     * @param referenceFilter   if not null, can be used to filter references before the request is created.
     * @throws IOException if a communication error occurs
     */
    private void filterMatches(List<ObjectMatch> objectMatches, ObjectIdSet matchSet, GroupedRequest objectFilter,
                               ReferenceFilter referenceFilter) throws IOException
    {
        // The default filter accepts nothing. Every reference is then queued for secondary
        // filtering when the source is live, and ignored offline.
        if (referenceFilter == null) {
            referenceFilter = new ReferenceFilter();
        }
        // Offline snapshots cannot delegate. References the filter does not accept are then simply
        // not matched.
        boolean online = snapshot.getProgressReporter() instanceof LiveHeapSource;
        for (ObjectMatch objectMatch : objectMatches) {
            // use a set since secondary outgoing references can produce duplicates
            Set<IdFlagPair> secondaryOutgoingReferences = new HashSet<IdFlagPair>(objectMatch.tree.size());
            for (int i = 0; i < objectMatch.tree.size(); i++) {
                HeapEntry entry = snapshot.getItemData(objectMatch.tree.get(i));
                if (referenceFilter.accepts(entry)) {
                    if (referenceFilter.matches(entry)) {
                        HeapEntry heapItemData = snapshot.getItemData(objectMatch.objectId);
                        matchSet.addRecord(heapItemData, objectMatch.objectId);
                        // One matching reference is enough. The remaining nodes are skipped, and
                        // any group collected so far is still added below. The object may then
                        // also come back from the live request, where the set is expected to
                        // handle the repeat.
                        break;
                    }
                } else if (online) {
                    // cannot be filtered, add to secondary filtering for live queries
                    boolean isStatic = entry.getValueType() == HeapValueType.CONCRETE_CLASS;
                    long referenceValue = isStatic ? entry.getInfo().getAddress() : snapshot.getIdAddress(entry.getId());
                    secondaryOutgoingReferences.add(new IdFlagPair(referenceValue, isStatic));
                }
            }
            // Objects without undecided references add no group. When no object adds one,
            // fetchResult sends no command.
            if (secondaryOutgoingReferences.size() > 0) {
                objectFilter.addGroup(objectMatch.objectId, secondaryOutgoingReferences);
            }
        }
    }

    /**
     * Fetches the table with the filtered objects.
     *
     * @param matchSet      the set to add to the regular results
     * @param commandType   the command type to use
     * @param objectFilter  the filter to use
     * @return  a non-null message describing an error that occurred if no results could be fetched, null otherwise
     * @throws IOException if a communication error occurs
     */
    private String fetchResult(ObjectIdSet matchSet, CommandType commandType, GroupedRequest objectFilter) throws IOException
    {
        // Commands are only sent when at least one group exists. This avoids a round trip for
        // batches that were decided locally.
        if (objectFilter.getGroups().size() > 0) {
            TaggedIdSet filterResult = (TaggedIdSet)snapshot.getProgressReporter().sendCommandAndWait(commandType, objectFilter);
            if (filterResult.getText() != null) {
                return filterResult.getText();
            }
            LongIterator iter = filterResult.getValues().iterator();
            while (iter.hasNext()) {
                // The live source returns ids as longs, and they are narrowed to the int object
                // ids of the snapshot.
                int objectId = (int)iter.next();
                HeapEntry heapItemData = snapshot.getItemData(objectId);
                matchSet.addRecord(heapItemData, objectId);
            }
        }
        return null;
    }

    /**
     * A reference filter that by default neither accepts nor matches any entry.
     */
    private static class ReferenceFilter
    {
        boolean accepts(HeapEntry entry) throws IOException
        {
            return false;
        }

        boolean matches(HeapEntry entry) throws IOException
        {
            return false;
        }
    }

    /**
     * Creates a tree with a single node.
     *
     * @param objectId the id to insert
     */
    private static IdTree singletonTree(int objectId)
    {
        IdTree path = new IdTree(1);
        path.add(objectId);
        return path;
    }

    /**
     * Recursively expands the path denoted by a set of classes between two objects.
     *
     * @param objectId   the object to expand
     * @param depth      the current search depth
     * @param path       the path description
     * @param matchType  the type of filter that will be performed on the path.
     * @return  a tree containing data of parents that can reach a target object, or null
     *          if none were found.
     * @throws IOException if a communication error occurs
     */
    private IdTree expandPath(final int objectId, final int depth, final List<NamedReferenceClass> path,
                              final FilterMatchType matchType) throws IOException
    {
        // A PRIMITIVE_VALUE query stops at the object that owns the last field. The field value is
        // read later, so the tree holds owners, not values.
        if (depth == path.size() || depth == path.size() - 1 && matchType == FilterMatchType.PRIMITIVE_VALUE) { // target
            // A null target is kept only for NULL_REFERENCE queries, which look for minus one
            // leaves. For every other query it is dropped.
            if (objectId != -1 || matchType == FilterMatchType.NULL_REFERENCE) {
                return singletonTree(objectId);
            } else {
                return null;
            }
        }
        // A null reference in the middle of the path cannot be followed any further.
        if (objectId == -1) {
            return null;
        }
        final IdTree[] result = new IdTree[1];
        final NamedReferenceClass ref = path.get(depth);
        if (ref.getReferenceType().isCollectionReference()) { // expand heap item reference
            snapshot.getOutgoingRefs().visitReferences(objectId, false, new ObjectGraph.ReferenceVisitor() {
                @Override
                public void visit(int id, boolean contextStack) throws IOException
                {
                    // References that come from the context stack are not part of the path.
                    if (contextStack) {
                        return;
                    }
                    IdTree otherPath = expandPath(id, depth + 1, path, matchType);
                    // Results from several references are merged into the first non-null tree.
                    // Null sub-results are skipped.
                    if (result[0] == null) result[0] = otherPath; else if (otherPath != null) result[0].addAll(otherPath);
                }
            });
        } else { // expand every outgoing reference
            snapshot.visitOutgoing(objectId, new ReferenceVisitor() {
                boolean found = false;
                ClassData classData;

                @Override
                public boolean accept(HeapEntry entry) throws IOException
                {
                    if (ref.getReferenceType().isClassRelated() && entry.getValueType() == HeapValueType.CONCRETE_CLASS &&
                        ref.getHolderId().equals(entry.getInfo().getAddress())) {
                        // expand class reference
                        ClassDump classDump = snapshot.getObjectMap().get(entry.getInfo());
                        // A class reference continues from the class itself at the same depth, so
                        // expandClassPath resolves this path element. Returning false ends the
                        // visit.
                        result[0] = expandClassPath(classDump, depth, path, matchType);
                        return false;
                    } else if (ref.getReferenceType() == ReferenceType.INSTANCES) {
                        // expand instance reference
                        ClassDump classDump = snapshot.getObjectMap().get(entry.getInfo());
                        if (classDump != null) {
                            // An instances step consumes this path element, so expandClassPath
                            // resolves the next element against the class dump.
                            IdTree matches = expandClassPath(classDump, depth + 1, path, matchType);
                            result[0] = matches;
                        }
                        return false;
                    } else if (ref.getReferenceType() == ReferenceType.INSTANCE_FIELD &&
                            entry.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
                        // visit instance fields of this entry
                        classData = entry.getInfo();
                        // Returning true asks the visitor for this instance's references, which
                        // are then checked in visitReference by field index.
                        return true;
                    } else if (ref.getReferenceType() == ReferenceType.CLASS_ARRAY_CONTENT &&
                               entry.getValueType() == HeapValueType.OBJECT_ARRAY) {
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean visit(int id, int fieldIndex, boolean contextStack) throws IOException
                {
                    if (ref.getReferenceType() == ReferenceType.CLASS_ARRAY_CONTENT) {
                        // follow array entry
                        found = true;
                        IdTree otherPath = expandPath(id, depth + 1, path, matchType);
                        if (result[0] == null) result[0] = otherPath; else if (otherPath != null) result[0].addAll(otherPath);
                        return true;
                    } else if (classData != null) {
                        Field2 field = classData.getAllFields().get(fieldIndex);
                        // A field matches by both its name and its declaring class, so a field of
                        // the same name that is shadowed in a subclass is not confused with it.
                        // Only the first matching field is followed.
                        if (field.getName().equals(ref.getName()) && ref.getHolderId().equals(field.getDefiningClass().getAddress())) {
                            found = true;
                            result[0] = expandPath(id, depth + 1, path, matchType);
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void finish() throws IOException
                {
                    // When no reference was followed, the field holds null. The path is then
                    // continued with minus one, which NULL_REFERENCE queries can match.
                    if (!found) {
                        // nothing was followed, continue the path with a null reference
                        if (classData != null) {
                            for (Field2 field : classData.getAllFields()) {
                                if (field.getName().equals(ref.getName()) && ref.getHolderId().equals(field.getDefiningClass().getAddress())) {
                                    result[0] = expandPath(-1, depth + 1, path, matchType);
                                }
                            }
                        } else {
                            result[0] = expandPath(-1, depth + 1, path, matchType);
                        }
                    }
                }
            });
        }
        return result[0];
    }

    /**
     * Returns true if the item is a class whose static field named by the last element of the query path
     * holds a value within the range of the request.
     *
     * @param itemId   the current object id
     * @param queryRequest    the query request that holds the search path
     * @throws IOException if a communication error occurs.
     * @return true, if the path matches the request.
     */
    private boolean matchesPath(int itemId, QueryRequest queryRequest) throws IOException
    {
        HeapItem objectData = snapshot.loadItem(itemId);
        NamedReferenceClass ref = queryRequest.getItems().get(queryRequest.getItems().size() - 1);
        // Only class nodes whose id equals the class of the last path element are checked. The
        // static field is matched by name alone.
        if (objectData.getValueType() == HeapValueType.CONCRETE_CLASS &&
            ref.getHolderId().equals(objectData.getObjectId())) {
            ClassDump classDump = (ClassDump)objectData;
            ClassData classData = classDump.getInfo();
            for (int i = 0; i < classData.getStaticFields().size(); i++) {
                Field2 field = classData.getStaticFields().get(i);
                if (field.getName().equals(ref.getName())) {
                    if (field.isObjectType()) {
                        // should not happen
                        System.err.println("unexpected reference field " + field);
                        return false;
                    } else {
                        // Static values are indexed in parallel with the static field list.
                        return inRange(classDump.getData().get(i), queryRequest);
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the argument array is a primitive array, returns a matching array type.
     *
     * @param value the array to check
     * @return the matching array type, or null if the array is not a primitive array
     */
    private static HeapValueType primitiveArrayKind(Object value)
    {
        if (value instanceof Long[]) {
            return HeapValueType.LONG_ARRAY;
        } else if (value instanceof Integer[]) {
            return HeapValueType.INT_ARRAY;
        } else if (value instanceof Short[]) {
            return HeapValueType.SHORT_ARRAY;
        } else if (value instanceof Byte[]) {
            return HeapValueType.BYTE_ARRAY;
        } else if (value instanceof Float[]) {
            return HeapValueType.FLOAT_ARRAY;
        } else if (value instanceof Double[]) {
            return HeapValueType.DOUBLE_ARRAY;
        } else if (value instanceof Character[]) {
            return HeapValueType.CHAR_ARRAY;
        } else if (value instanceof Boolean[]) {
            return HeapValueType.BOOLEAN_ARRAY;
        }
        return null;
    }

    /**
     * Returns true if the object holds an instance field with matching name and its value matches
     * the given range.
     *
     * @param queryRequest the query request to use
     * @param objectData   the object data
     * @return true if the value lies within the range
     * @throws IOException if a communication error occurs
     */
    private boolean matchesInstanceField(QueryRequest queryRequest, HeapItem objectData) throws IOException
    {
        NamedReferenceClass ref = queryRequest.getItems().get(queryRequest.getItems().size() - 1);
        ClassData classData = objectData.getInfo();
        if (classData == null) {
            return false;
        }
        for (int i = 0; i < classData.getAllFields().size(); i++) {
            Field2 field = classData.getAllFields().get(i);
            if (field.getName().equals(ref.getName()) && ref.getHolderId().equals(field.getDefiningClass().getAddress())) {
                if (field.isObjectType()) {
                    // should not happen
                    System.err.println("unexpected reference field " + field);
                    return false;
                } else {
                    // Instance values are indexed in parallel with the class's field list,
                    // inherited fields included.
                    return inRange(objectData.getData().get(i), queryRequest);
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the object value lies within a range described by the query request.
     *
     * @param value        the object value
     * @param queryRequest the query request
     * @return true if the value lies within the range
     * @throws IOException if a communication error occurs
     */
    private boolean inRange(Object value, QueryRequest queryRequest) throws IOException
    {
        Object lower = queryRequest.getValue();
        Object upper = queryRequest.getSecondValue();
        if (value instanceof Long) {
            // Both bounds are inclusive. The bounds are narrowed to the type of the value, so a
            // bound of 300 against a Byte value wraps to 44.
            return (Long)value >= ((Number)lower).longValue() && (Long)value <= ((Number)upper).longValue();
        } else if (value instanceof Integer) {
            return (Integer)value >= ((Number)lower).intValue() && (Integer)value <= ((Number)upper).intValue();
        } else if (value instanceof Short) {
            return (Short)value >= ((Number)lower).shortValue() && (Short)value <= ((Number)upper).shortValue();
        } else if (value instanceof Byte) {
            return (Byte)value >= ((Number)lower).byteValue() && (Byte)value <= ((Number)upper).byteValue();
        } else if (value instanceof Float) {
            return (Float)value >= ((Number)lower).floatValue() && (Float)value <= ((Number)upper).floatValue();
        } else if (value instanceof Double) {
            return (Double)value >= ((Number)lower).doubleValue() && (Double)value <= ((Number)upper).doubleValue();
        } else if (value instanceof Character) {
            return (Character)value >= (Character)lower && (Character)value <= (Character)upper;
        } else if (value instanceof Boolean) {
            // Booleans match only on equality with the lower value. The upper value is ignored.
            return value.equals(lower);
        }
        return false;
    }

    /**
     * Recursively expands the path denoted by a set of classes between a class and an object.
     *
     * @param classDump  the class dump
     * @param index      the current index in the path
     * @param path       the path description
     * @param matchType  the type of filter that will be performed on the path.
     * @return  a tree containing the ids that are reached from the class
     * @throws IOException if a communication error occurs
     */
    private IdTree expandClassPath(ClassDump classDump, int index, List<NamedReferenceClass> path, FilterMatchType matchType) throws IOException
    {
        NamedReferenceClass ref = path.get(index);
        IdTree result = new IdTree();
        ClassData classData = classDump.getInfo();
        switch (ref.getReferenceType()) {
            case CONSTANT: {
                for (ValueRecord value : classDump.getFieldRefs()) {
                    // Only constants that hold object references are followed.
                    if (value != null && value.getObjectId() != null) {
                        IdTree matches = expandPath(value.getObjectId().intValue(), index + 1, path, matchType);
                        if (matches != null) {
                            result.addAll(matches);
                        }
                    }
                }
                break;
            }
            case CLASS_LOADER: {
                ClassLoaderRef loader = classDump.getClassLoaderRef();
                if (loader != null && loader.getObjectId() != null) {
                    IdTree matches = expandPath(loader.getObjectId().intValue(), index + 1, path, matchType);
                    if (matches != null) {
                        result.addAll(matches);
                    }
                }
                break;
            }
            case SUPERCLASS: {
                if (classData.getSuperclass() != null) {
                    ClassDump superclass = snapshot.getObjectMap().get(classData.getSuperclass());
                    if (superclass != null) {
                        // The superclass is continued through its class object id, narrowed to
                        // int.
                        IdTree matches = expandPath((int)superclass.getLength(), index + 1, path, matchType);
                        if (matches != null) {
                            result.addAll(matches);
                        }
                    }
                }
                break;
            }
            case STATIC_FIELD: {
                for (int i = 0; i < classData.getStaticFields().size(); i++) {
                    Field2 field = classData.getStaticFields().get(i);
                    if (field.getName().equals(ref.getName())) {
                        Object value = classDump.getData().get(i);
                        // Only numeric values are taken as object ids. The first static field with
                        // the matching name ends the search, whether or not it was numeric.
                        if (value instanceof Number) {
                            IdTree matches = expandPath(((Number)value).intValue(), index + 1, path, matchType);
                            if (matches != null) {
                                result.addAll(matches);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case INTERFACES: {
                for (ObjectList value : classDump.getArrayRefs()) {
                    if (value != null && value.getObjectId() != null) {
                        IdTree matches = expandPath(value.getObjectId().intValue(), index + 1, path, matchType);
                        if (matches != null) {
                            result.addAll(matches);
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Reads a string value from the given entry.
     *
     * @param entry the entry of the string object.
     * @return the string or null
     * @throws IOException if a communication error occurs
     */
    private String readStringValue(HeapEntry entry) throws IOException
    {
        HeapItem entryItem = snapshot.loadItem(entry.getId());
        if (!entryItem.isStringInstance()) {
            return null;
        }
        Long valueId = null;
        int offset = 0;
        // Minus one means there is no count field. The whole char array is then used.
        int count = -1;
        ArrayList<Field2> fields = entryItem.getInfo().getInstanceFields();
        for (int i = 0; i < fields.size(); i++) {
            Field2 field = fields.get(i);
            switch (field.getName()) {
                case "value":
                    valueId = (Long)entryItem.getData().get(i);
                    break;
                case "offset":
                    offset = (Integer)entryItem.getData().get(i);
                    break;
                case "count":
                    count = (Integer)entryItem.getData().get(i);
                    break;
            }
        }
        // Minus one as an id means the value field is null.
        if (valueId == null || valueId.intValue() == -1) {
            return null;
        }
        HeapItem valueItem = snapshot.loadItem(valueId.intValue());
        if (valueItem != null && valueItem.getValueType() == HeapValueType.BYTE_ARRAY) {
            return snapshot.readByteString(entryItem, valueItem);
        }
        if (valueItem == null || valueItem.getValueType() != HeapValueType.CHAR_ARRAY) {
            return null;
        }
        char[] ch = new char[valueItem.getData().size()];
        for (int i = 0; i < valueItem.getData().size(); i++) {
            Object val = valueItem.getData().get(i);
            // A String entry in the value list ends the copy. The remaining chars are left as
            // zero.
            if (val instanceof String) {
                break;
            }
            ch[i] = (char)val;
        }
        try {
            // An offset and count that lie outside the array throw, and the value is then treated
            // as unreadable instead of failing the query.
            return count == -1 ? new String(ch) : new String(ch, offset, count);
        } catch (StringIndexOutOfBoundsException ex) {
            return null;
        }
    }
}
