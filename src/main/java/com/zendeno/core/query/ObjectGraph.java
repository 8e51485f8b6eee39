/*
 * Recognizes standard java.util collections in a heap dump by class name and walks their internal
 * layout to report element, key and value objects to a ReferenceVisitor. The layouts covered are
 * backing arrays, linked nodes, hash bucket chains and tree nodes. In the other direction, it
 * climbs from a referenced object through referrers (searchFieldPath, findOwnerEntry) to the
 * collection that owns the entry node, so that node-level references can be replaced by records of
 * the owning list or map. Owners found this way are added to the shared visited set, which
 * visitReferences later consults. Field lookups all go through visitOutgoing: accept sees the
 * object's class, then visit is called once per outgoing reference with that reference's property
 * index.
 */
package com.zendeno.core.query;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.heap.AnnotatedReference;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.report.request.NullableLongRequest;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.lists.IntWorkList;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Performs graph operations that require class type matching.
 */
public class ObjectGraph {

    /**
     * Used as an exact owner name, and with '$' appended as a prefix that matches its nested node
     * classes.
     */
    private static final String LINKED_LIST_CLASS = "java.util.LinkedList";

    private static final String TREE_MAP_CLASS = "java.util.TreeMap";
    private static final String TREE_MAP_ENTRY_CLASS = "java.util.TreeMap$Entry";
    /**
     * Owner classes whose contents are walked as hash bucket chains through their table or
     * elementData field.
     */
    private static final Set<String> MAP_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap", "java.util.Hashtable", "java.util.LinkedHashMap", "java.util.Properties"));
    /**
     * Entry-node classes whose key or value field marks a reference as belonging to a map in
     * resolveMapEntry.
     */
    private static final Set<String> MAP_ENTRY_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap$Node", "java.util.HashMap$TreeNode", "java.util.HashMap$Entry", "java.util.Hashtable$Entry", "java.util.LinkedHashMap$Entry", "java.util.TreeMap$Entry", "java.util.MapEntry"));
    private static final Set<String> TREE_MAP_CLASSES = Collections.singleton(TREE_MAP_CLASS);

    private static final String TABLE_FIELD = "table";
    private static final String ELEMENT_DATA_FIELD = "elementData";

    private static final String ROOT_FIELD = "root";

    private static final String VALUE_FIELD = "value";
    private static final String KEY_FIELD = "key";
    private static final String[] KEY_VALUE_FIELDS = { KEY_FIELD, VALUE_FIELD };
    /**
     * Order matters: slots 0, 1 and 2 select the three walking strategies in
     * visitLinkedListElements.
     */
    private static final String[] LINKED_LIST_FIELDS = new String[] { "header", "first", "voidLink" };
    /**
     * findFirstField scans names in this order, so table is preferred over elementData when both
     * exist.
     */
    private static final String[] TABLE_FIELDS = new String[] { TABLE_FIELD, ELEMENT_DATA_FIELD };

    // reused array for lookups of a single field name
    private String[] fieldNames = new String[1];

    /**
     * resolveMapEntry adds the object ids of resolved owners here; visitReferences checks an
     * object's class address against it to decide whether to also try superclasses.
     */
    private LongSet visited = new LongArrayList();

    private HeapAnalysisSession heap;

    public ObjectGraph(HeapAnalysisSession heap) {
        this.heap = heap;
    }

    /**
     * Single-name form of readFieldIndexes; yields -1 when the object has no such field.
     */
    private int findFieldIndex(int node, String name) throws IOException {
        return readFieldIndexes(node, new String[] { name })[0];
    }

    /**
     * Field indexes of a map entry node: key, value and next.
     */
    private static class Indexes {
        /**
         * -1 marks a field that was not seen among the node's outgoing references.
         */
        int keyIndex = -1;
        int valueIndex = -1;
        int nextIndex = -1;
        boolean found = false;
    }

    /**
     * keyName is the name of the field that holds the entry's key.
     */
    private Indexes readNodeIndexes(int node, final String keyName) throws IOException {
        // The fields list is set in accept and indexed by propertyIndex in visit, so visit depends
        // on accept having returned true first.
        final Indexes indexes = new Indexes();

        heap.visitOutgoing(node, new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
            ArrayList<Field2> fields;

            private boolean treeBin;

            @Override
            public boolean accept(HeapEntry entry) throws IOException {
                if (entry.getInfo() != null) {
                    fields = entry.getInfo().getAllFields();
                    // For a TreeBin, only its first field is kept, as nextIndex. The chain walk
                    // then moves from the bin to its first tree node and follows that node's next
                    // links. found stays false, so the bin itself reports no key or value.
                    if (entry.getInfo().getName().equals("java.util.HashMap$TreeBin")) {
                        treeBin = true;
                    }
                }

                return fields != null;
            }

            @Override
            public boolean visit(int node, int propertyIndex, boolean resolved) throws IOException {
                String name = fields.get(propertyIndex).getName();
                if (treeBin) {
                    if (name.equals("first")) {
                        indexes.nextIndex = node;
                    }
                }
                else {
                    // found is set for any field of a non-bin node, even when keyName is absent,
                    // so keyIndex or valueIndex may remain -1 and still be passed to the visitor.
                    indexes.found = true;
                    if (name.equals(keyName)) {
                        indexes.keyIndex = node;
                    } else if (name.equals(VALUE_FIELD)) {
                        indexes.valueIndex = node;
                    } else if (name.equals("next")) {
                        indexes.nextIndex = node;
                    }
                }
                return true;
            }
        });

        return indexes;
    }

    /**
     * Finds fields matching the provided names and returns their node indexes
     * in an array parallel to the given names; -1 where a name was not found.
     */
    private int[] readFieldIndexes(int node, final String... names) throws IOException {
        // Preset to -1 so names with no matching field read as not found.
        final int[] names_indexes = new int[names.length];
        for (int i = 0; i < names_indexes.length; i++) {
            names_indexes[i] = -1;
        }

        heap.visitOutgoing(node, new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
            ArrayList<Field2> fields;

            @Override
            public boolean accept(HeapEntry entry) throws IOException {
                fields = entry.getInfo().getAllFields();
                return fields != null;
            }

            @Override
            public boolean visit(int node, int propertyIndex, boolean resolved) throws IOException {
                String name = fields.get(propertyIndex).getName();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(name)) {
                        // There is no break, so when several fields share a name (for example, one
                        // inherited), the last one visited wins.
                        names_indexes[i] = node;
                    }
                }
                return true;
            }
        });

        return names_indexes;
    }

    /**
     * Reports every outgoing reference of the array as a non-key element; propertyIndex is
     * ignored.
     */
    private void visitArrayElements(final int array, final ReferenceVisitor visitor) throws IOException {
        final com.zendeno.core.dump.outgoing.ReferenceVisitor internalVisitor = new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
            @Override
            public boolean visit(int node, int propertyIndex, boolean resolved) throws IOException {
                visitor.visit(node, false);

                return true;
            }
        };
        heap.visitOutgoing(array, internalVisitor);
    }

    private void visitLinkedListElements(int listObject, ReferenceVisitor visitor) throws IOException {
        int[] listFields = readFieldIndexes(listObject, LINKED_LIST_FIELDS);

        // header layout: a circular list with a sentinel. The walk starts at header.next and ends
        // on returning to the header, reporting each node's element field.
        if (listFields[0] != -1) {
            // find header
            int next = findFieldIndex(listFields[0], "next");
            while (next != listFields[0]) {
                int[] fields = readFieldIndexes(next, "element", "next");
                visitor.visit(fields[0], false);

                next = fields[1];
            }
        }
        else if (listFields[1] != -1) {
            // find first
            int cur = listFields[1];
            while (cur != -1) {
                int[] fields = readFieldIndexes(cur, "item", "next");
                visitor.visit(fields[0], false);

                cur = fields[1];
            }
        }
        else if (listFields[2] != -1) {
            // voidLink layout: the same circular sentinel walk as header, but the elements are in
            // data.
            int next = findFieldIndex(listFields[2], "next");
            while (next != listFields[2]) {
                int[] fields = readFieldIndexes(next, "data", "next");
                visitor.visit(fields[0], false);

                next = fields[1];
            }
        }
    }

    private void visitMapKeys(int map, ReferenceVisitor visitor) throws IOException {
        visitChainedEntries(map, KEY_FIELD, visitor);
    }

    /**
     * keyName names the field holding each entry's key; WeakHashMap passes referent. Each outgoing
     * reference of the table is a bucket head whose chain is followed through next.
     */
    private void visitChainedEntries(int map, String keyName, final ReferenceVisitor visitor) throws IOException {
        final String finalKeyName = keyName;

        int table = findFirstField(map, TABLE_FIELDS);
        heap.visitOutgoing(table, new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
            VisitedSet seen = new BitVisitedSet();

            @Override
            public boolean visit(int table, int propertyIndex, boolean resolved) throws IOException {
                int node = table;

                // seen is cleared per bucket, so cycle protection holds only within one chain. For
                // a chain A -> B -> A, the walk stops at the second A because seen.add returns
                // false.
                seen.clear();
                while (node != -1 && seen.add(node)) {
                    Indexes pairIndexes = readNodeIndexes(node, finalKeyName);
                    if (pairIndexes.found) {
                        // Keys are reported with key=true and values with key=false, which is what
                        // KeyOnlyVisitor and createSet filter on.
                        visitor.visit(pairIndexes.keyIndex, true);
                        visitor.visit(pairIndexes.valueIndex, false);
                    }

                    node = pairIndexes.nextIndex;
                }

                return true;
            }
        });

    }

    /**
     * Depth-first over the tree with an explicit stack and no visited set. When the root's class
     * is java.util.TreeMap$Node, each node holds keys and values arrays whose elements are all
     * reported; otherwise each node has single key and value fields.
     */
    private void visitTreeMap(int tree, final ReferenceVisitor visitor) throws IOException {
        boolean jdk8 = false;

        IntStack nodes = new IntStack();
        int root = findFirstField(tree, ROOT_FIELD);
        if (root != -1) {
            nodes.push(root);

            HeapEntry node = heap.getItemData(root);
            jdk8 = node.getInfo().getName().equals("java.util.TreeMap$Node");
        }

        while (!nodes.isEmpty()) {
            int node = nodes.pop();

            // will be keyIndex, valueIndex, leftIndex, rightIndex
            int[] fields = jdk8 ? readFieldIndexes(node, "keys", "values", "left", "right") :
                                  readFieldIndexes(node, "key", "value", "left", "right");
            if (jdk8) {
                heap.visitOutgoing(fields[0], new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                    @Override
                    public boolean visit(int table, int propertyIndex, boolean resolved) throws IOException {
                        visitor.visit(table, true);
                        return true;
                    }
                });

                heap.visitOutgoing(fields[1], new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                    @Override
                    public boolean visit(int table, int propertyIndex, boolean resolved) throws IOException {
                        visitor.visit(table, false);
                        return true;
                    }
                });
            }
            else {
                visitor.visit(fields[0], true);
                visitor.visit(fields[1], false);
            }

            // Right is pushed after left, so the right subtree is popped first; the output is not
            // in key order.
            if (fields[2] != -1) {
                nodes.push(fields[2]);
            }
            if (fields[3] != -1) {
                nodes.push(fields[3]);
            }
        }
    }

    /**
     * Scans the given object for all of the given fields. Returns the first field
     * that is found or -1 if none were found.
     */
    public int findFirstField(int object, final String... fieldNames) throws IOException {
        int[] indexes = readFieldIndexes(object, fieldNames);
        for (int index : indexes) {
            if (index != -1) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Only class instances and object arrays produce output. For an instance, the object's own
     * class is tried first. Superclasses up to java.lang.Object are tried only when finite is true
     * and the class address is in visited, and the first recognized collection class ends the
     * walk.
     */
    public void visitReferences(int object, final boolean finite, final ReferenceVisitor visitor) throws IOException {
        HeapEntry branch = heap.getItemData(object);

        if (branch.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
            // check for optimized collections
            ClassData classData = branch.getInfo();
            boolean keepGoing = finite && visited.contains(classData.getAddress());

            while (classData != null && !classData.getName().equals("java.lang.Object")) {
                if (visitKnownCollection(object, classData.getName(), visitor)) {
                    // quit automatic exploration
                    break;
                }

                if (!keepGoing) {
                    break;
                }

                classData = classData.getSuperclass();
            }
        }
        else if (branch.getValueType() == HeapValueType.OBJECT_ARRAY) {
            visitArrayElements(object, visitor);
        }
    }

    /**
     * Matches exact class names and returns true when a layout was walked, so the caller stops
     * climbing. HashSet and TreeSet are walked through their backing map with KeyOnlyVisitor, so
     * only map keys reach the visitor.
     */
    private boolean visitKnownCollection(int object, String className, final ReferenceVisitor visitor) throws IOException {
        if (className.equals("java.util.ArrayList") || className.equals("java.util.Vector")) {
            int arrayObject = findFirstField(object, ELEMENT_DATA_FIELD, "array");
            visitArrayElements(arrayObject, visitor);
            return true;
        }
        else if (className.equals(LINKED_LIST_CLASS)) {
            visitLinkedListElements(object, visitor);
            return true;
        }
        else if (className.equals(TREE_MAP_CLASS)) {
            visitTreeMap(object, visitor);
            return true;
        }
        else if (className.equals("java.util.HashSet") || className.equals("java.util.LinkedHashSet")) {
            int map = findFirstField(object, "map", "backingMap");
            visitMapKeys(map, new KeyOnlyVisitor(visitor));
            return true;
        }
        else if (className.equals("java.util.TreeSet")) {
            int map = findFirstField(object, "m", "backingMap");
            visitTreeMap(map, new KeyOnlyVisitor(visitor));
            return true;
        }
        else if (MAP_CLASSES.contains(className)) {
            visitMapKeys(object, visitor);
            return true;
        }
        else if (className.equals("java.util.WeakHashMap")) {
            visitChainedEntries(object, "referent", visitor);
            return true;
        }

        return false;
    }

    /**
     * Walks only the request value's own class (finite is false). Keys are added when
     * request.isAscending() is true and non-keys when request.isIncludeNull() is true; with both
     * true, every key and value lands in the new page.
     */
    public ObjectIdSet createSet(final NullableLongRequest request) throws IOException {
        final ObjectIdSet result = heap.createPage(true);
        final ReferenceVisitor visitor = new ReferenceVisitor() {
            @Override
            public void visit(int node, boolean key) throws IOException {
                if (request.isAscending() && key || request.isIncludeNull() && !key) {
                    result.addRecord(heap.getItemData(node), node);
                }
            }
        };

        visitReferences(request.getValue().intValue(), false, visitor);

        return result;
    }

    /**
     * Returns the element field if the entry is a field of a LinkedList node class, else null.
     */
    public Field2 findLinkedListElement(EntryKey key) {
        // The prefix java.util.LinkedList$ matches any nested class by startsWith, and the field
        // must be named element, item or data.
        return findFieldOfClass(key, LINKED_LIST_CLASS + '$', true, "element", "item", "data");
    }

    /**
     * The collection's heap index is taken from entry.getSource().getLength(). visitFieldPair is
     * called first with the synthetic key and value records, and returning false skips the
     * expansion. Linked lists are checked regardless of expandMapEntries.
     */
    public void expandCollectionEntries(MonitorRecord entry, PairVisitor visitor, boolean expandMapEntries) throws IOException {
        if (findFieldOfClass(entry.getInfo(), LINKED_LIST_CLASS, false, LINKED_LIST_FIELDS) != null) {
            // expand linked list elements
            if (visitor.visitFieldPair(null, new EntryKey(ReferenceType.COLLECTION_CONTENT, entry.getObjectId(), 0L, 0))) {
                visitLinkedListElements((int) entry.getSource().getLength(), visitor);
            }
        }
        else if (expandMapEntries) {
            if (findFieldInClassesAny(entry.getInfo(), MAP_CLASSES, TABLE_FIELDS) != null) {
                // explode chained entries
                if (visitor.visitFieldPair(new EntryKey(ReferenceType.MAP_KEY, entry.getObjectId(), 0L, 0),
                                           new EntryKey(ReferenceType.MAP_VALUE, entry.getObjectId(), 0L, 0))) {
                    visitMapKeys((int) entry.getSource().getLength(), visitor);
                };
            }
            else if (findFieldInClasses(entry.getInfo(), TREE_MAP_CLASSES, ROOT_FIELD) != null) {
                // explode tree entries
                if (visitor.visitFieldPair(new EntryKey(ReferenceType.MAP_KEY, entry.getObjectId(), 0L, 0),
                                           new EntryKey(ReferenceType.MAP_VALUE, entry.getObjectId(), 0L, 0))) {
                    visitTreeMap((int) entry.getSource().getLength(), visitor);
                }
            }
        }
    }

    /**
     * Matching lists are gathered before any additions, because adding to result while iterating
     * it would fail for standard sets. Each list's elements then get indexes 0, 1, 2 and so on in
     * walk order.
     */
    public void collectLinkedListEntries(Set<MonitorRecord> result) throws IOException {
        List<MonitorRecord> listObjs = new ArrayList<>();
        for (final MonitorRecord entry : result) {
            if (findFieldOfClass(entry.getInfo(), "java.util.LinkedList", false, LINKED_LIST_FIELDS) != null) {
                listObjs.add(entry);
            }
        }

        for (final MonitorRecord list : listObjs) {
            visitLinkedListElements((int) list.getSource().getLength(),
            new ReferenceVisitor() {
                int index = 0;

                @Override
                public void visit(int value, boolean key) throws IOException {
                    AnnotatedReference elementRecord = new AnnotatedReference(ReferenceType.COLLECTION_CONTENT, list.getObjectId(), 0L, index++, list.getSource());
                    elementRecord.setSource(heap.toObject(heap.getItemData(value), false));
                    result.add(elementRecord);
                }
            });
        }
    }

    /**
     * Returns a record for the owning collection, or the entry unchanged when no owner is found or
     * keepOriginal is false for a map reference. A LinkedList node reference climbs through next
     * links to the list. A TreeMap entry climbs through left and right links. A hash entry climbs
     * through next links to the table array and then to the map. When no table is reached, the
     * TreeNode, TreeBin, array and HashMap path is tried.
     */
    public MonitorRecord resolveMapEntry(MonitorRecord entry, boolean keepOriginal) throws IOException {
        Field2 field = findLinkedListElement(entry.getInfo());
        if (field != null) {
            field = field.getDefiningClass().findInstanceField("next");
            if (field != null) {
                int nodeObject = searchFieldPath((int) entry.getSource().getLength(), LINKED_LIST_CLASS, field);
                if (nodeObject != -1) {
                    HeapItem node = heap.toObject(heap.getItemData(nodeObject), false);
                    visited.add(node.getObjectId());
                    return new MonitorRecord(ReferenceType.COLLECTION_CONTENT, node.getInfo().getAddress(), 0L, 0, node);
                }
            }
        }
        else if (keepOriginal) {
            ClassData x = heap.getClassList().get(entry.getInfo().getObjectId());
            field = findFieldInClassesAny(entry.getInfo(), MAP_ENTRY_CLASSES, KEY_VALUE_FIELDS);
            if (field != null && x != null) {
                String oname = x.getName();
                // The owner class name is the text before '$', e.g. java.util.TreeMap$Entry gives
                // java.util.TreeMap; with no '$' the climb is skipped.
                int dollar = oname.indexOf('$');
                if (x.isSubclassOf(TREE_MAP_ENTRY_CLASS)) {
                    Field2 left = x.findInstanceField("left");
                    Field2 right = x.findInstanceField("right");
                    if (left != null && right != null && dollar > -1) {
                        int nodeObject = searchFieldPath((int) entry.getSource().getLength(),
                                                         oname.substring(0, dollar), left, right);
                        if (nodeObject != -1) {
                            HeapItem node = heap.toObject(heap.getItemData(nodeObject), false);
                            visited.add(node.getObjectId());
                            // The record is MAP_VALUE when the referencing field is value, and
                            // MAP_KEY otherwise.
                            return new MonitorRecord(field.getName().equals(VALUE_FIELD) ?
                                                       ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, node.getInfo().getAddress(),
                                                       0L, 0, node);
                        }
                    }
                }
                else {
                    Field2 slot = x.findInstanceField("next");
                    if (slot != null && dollar > -1) {
                        int table = searchFieldPath((int) entry.getSource().getLength(), "[L", slot);
                        if (table != -1) {
                            // With no fields given, searchFieldPath checks only the direct
                            // referrers of the table and climbs no further.
                            int nodeObject = searchFieldPath(table, oname.substring(0, dollar));
                            if (nodeObject != -1) {
                                HeapItem node = heap.toObject(heap.getItemData(nodeObject), false);
                                visited.add(node.getObjectId());
                                return new MonitorRecord(field.getName().equals(VALUE_FIELD) ?
                                                           ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, node.getInfo().getAddress(),
                                                           0L, 0, node);
                            }
                        }
                        else {
                            // Treeified bucket: find a TreeNode referrer through the field named
                            // entry, climb its left and right links to the TreeBin, then find the
                            // array holding the bin and the HashMap holding that array through
                            // table.
                            MatchResult roots = findOwnerEntry((int) entry.getSource().getLength(),
                                                               "java.util.HashMap$TreeNode", false, "entry");
                            if (roots != null) {
                                Field2 left = roots.classData.findInstanceField("left");
                                Field2 right = roots.classData.findInstanceField("right");

                                if (left != null && right != null) {
                                    int bin = searchFieldPath(roots.index, "java.util.HashMap$TreeBin", left, right);
                                    if (bin != -1) {
                                        MatchResult tableEntry = findOwnerEntry(bin, "[L", false, null);
                                        if (tableEntry != null) {
                                            MatchResult map = findOwnerEntry(tableEntry.index, "java.util.HashMap", true, TABLE_FIELD);
                                            if (map != null) {
                                                HeapItem node = heap.toObject(heap.getItemData(map.index), false);
                                                visited.add(node.getObjectId());
                                                return new MonitorRecord(field.getName().equals(VALUE_FIELD) ?
                                                    ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, node.getInfo().getAddress(),
                                                    0L, 0, node);
                                            } // map
                                        } // table
                                    } // bins
                                } // right && left
                            } // roots
                        }
                    } // slot
                }
            }
        }

        return entry;
    }

    /**
     * Replaced records are removed through the iterator to avoid concurrent modification, and
     * added after the loop. Duplicate owners collapse because result is a Set.
     */
    public void closeAll(Set<MonitorRecord> result, boolean keepOriginal) throws IOException {
        Set<MonitorRecord> resolved = new HashSet<>();
        Iterator<MonitorRecord> iterator = result.iterator();

        while (iterator.hasNext()) {
            MonitorRecord entry = iterator.next();
            MonitorRecord resolvedEntry = resolveMapEntry(entry, keepOriginal);
            if (resolvedEntry != entry) {
                iterator.remove();
                resolved.add(resolvedEntry);
            }
        }

        result.addAll(resolved);
    }

    /**
     * Walks up the referrers of start, following only references through the given fields,
     * until a referrer of className (or any object array for "[L") is found. Returns -1 if none is found.
     */
    private int searchFieldPath(int start, final String className, final Field2... fields) throws IOException {
        // Each round collects the referrers of start and skips -2 entries. A referrer matching
        // className ends the search. Otherwise a referrer that reaches start through one of fields
        // becomes the next start, and when several do, the last one seen wins.
        IntWorkList nextLevel = new IdTree();
        final boolean[] result = new boolean[1];
        final boolean[] matchedField = new boolean[1];
        final boolean isObjectArray = className.equals("[L");

        while (start != -1) {
            nextLevel.clear();

            IntIterator it = heap.getIterator(start, true, false);
            while (it.hasNext()) {
                int index = it.next();
                if (index != -2) {
                    nextLevel.add(index);
                }
            }

            final long startIndex = start;
            start = -1;
            it = nextLevel.iterator();
            while (it.hasNext()) {
                int node = it.next();

                matchedField[0] = false;

                heap.visitOutgoing(node, new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                    List<Field2> classFields;

                    @Override
                    public boolean accept(HeapEntry branch) throws IOException {
                        // For "[L", any object array qualifies, whatever its element class.
                        if (branch.getValueType() == HeapValueType.OBJECT_ARRAY && isObjectArray) {
                            result[0] = true;
                            // done
                            return false;
                        }
                        else if (branch.getValueType() != HeapValueType.CONCRETE_CLASS && branch.getInfo() != null &&
                                 branch.getInfo().isSubclassOf(className)) {
                            result[0] = true;
                            // done
                            return false;
                        }

                        // Without fields, or for non-instances, there is nothing to follow, so
                        // outgoing references are not visited.
                        if (fields.length > 0 && branch.getValueType() == HeapValueType.INSTANCE_OF_CLASS
                            && branch.getInfo() != null) {
                            classFields = branch.getInfo().getAllFields();
                            return true;
                        }

                        // no outgoing fields to search
                        return false;
                    }

                    @Override
                    public boolean visit(int next, int propertyIndex, boolean resolved) throws IOException {
                        if (next == startIndex) {
                            for (Field2 field : fields) {
                                // Fields are compared with Field2.equals, not by name, so a
                                // same-named field of another class does not match.
                                if (classFields.get(propertyIndex).equals(field)) {
                                    matchedField[0] = true;
                                    return false;
                                }
                            }
                        }

                        return true;
                    }
                });

                if (result[0]) {
                    return node;
                }
                else if (matchedField[0]) {
                    start = node;
                }
            }
        }

        return -1;
    }

    private static class MatchResult {
        int index;
        ClassData classData;

        private MatchResult(int index, ClassData classData) {
            this.index = index;
            this.classData = classData;
        }
    }

    /**
     * Finds a referrer of the given object that matches className and references the object
     * through the given field. If className is "[L", finds any array that contains the given
     * object. If field is null, allows any field.
     */
    private MatchResult findOwnerEntry(final int object, String className, final boolean isSubclass,
                                       final String field) throws IOException
    {
        // Returns the first referrer, in iterator order, that matches the class and references
        // object through field. Its class data is returned along with it, and -1 or -2 referrers
        // are ignored.
        if (object != -1) {
            final ClassData[] result = new ClassData[1];

            final String finalClassName = className;
            com.zendeno.core.dump.outgoing.ReferenceVisitor internalVisitor = new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                List<Field2> fields;
                ClassData classData;

                @Override
                public boolean accept(HeapEntry branch) throws IOException {
                    if (branch.getValueType() == HeapValueType.INSTANCE_OF_CLASS &&
                        branch.getInfo() != null && matchesClass(branch.getInfo(), finalClassName, isSubclass)) {
                        classData = branch.getInfo();
                        fields = branch.getInfo().getAllFields();
                        return true;
                    }
                    else if (finalClassName.equals("[L") && branch.getValueType() == HeapValueType.OBJECT_ARRAY) {
                        // For arrays, fields stays unset, so only a null field name lets the check
                        // in visit pass; the call here for arrays passes null.
                        classData = branch.getInfo();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean visit(int node, int propertyIndex, boolean resolved) throws IOException {
                    if (node == object) {
                        if (field == null || fields.get(propertyIndex).getName().equals(field)) {
                            result[0] = classData;
                            // done
                            return false;
                        }
                    }
                    return true;
                }
            };

            IntIterator it = heap.getIterator(object, true, false);
            while (it.hasNext()) {
                int node = it.next();
                if (node != -2 && node != -1) {
                    heap.visitOutgoing(node, internalVisitor);

                    // result[0] carries over between referrers, but the method returns as soon as
                    // it is set.
                    if (result[0] != null) {
                        return new MatchResult(node, result[0]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * isSubclass selects a hierarchy test; otherwise names must match exactly.
     */
    private boolean matchesClass(ClassData klass, String className, boolean isSubclass) {
        if (klass == null) {
            return false;
        }
        else if (isSubclass) {
            return klass.isSubclassOf(className);
        }
        else {
            return className.equals(klass.getName());
        }
    }

    /**
     * Writes into the shared fieldNames array, so its content is only valid until the next call.
     */
    private Field2 findFieldInClasses(EntryKey entry, Set<String> classNames, String fieldName) {
        fieldNames[0] = fieldName;
        return findFieldInClassesAny(entry, classNames, fieldNames);
    }

    /**
     * Applies only to INSTANCE_FIELD entries. The resolved class of the entry must be one of
     * classNames by exact name, and entry.getIndex() picks the field from the class of
     * entry.getObjectId(). The bounds check keeps an out-of-range index from throwing.
     */
    private Field2 findFieldInClassesAny(EntryKey entry, Set<String> classNames, String... fieldNames) {
        if (entry.getType() == ReferenceType.INSTANCE_FIELD) {
            ClassData findings = entry.resolveObject(heap.getClassList());
            ClassData objectClass = heap.getClassList().get(entry.getObjectId());
            if (findings != null && objectClass != null && classNames.contains(findings.getName())) {
                List<Field2> fields = objectClass.getAllFields();
                if (entry.getIndex() >= 0 && entry.getIndex() < fields.size()) {
                    Field2 field = fields.get(entry.getIndex());
                    for (String name : fieldNames) {
                        if (field.getName().equals(name)) {
                            return field;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Here isSubclass means a name-prefix match (startsWith), not a hierarchy test; otherwise it
     * works like findFieldInClassesAny.
     */
    private Field2 findFieldOfClass(EntryKey entry, String className, boolean isSubclass, String... fieldNames) {
        if (entry.getType() == ReferenceType.INSTANCE_FIELD) {
            ClassData field2Class = entry.resolveObject(heap.getClassList());
            ClassData objectClass = heap.getClassList().get(entry.getObjectId());
            if (field2Class != null && objectClass != null) {
                String fieldClassName = field2Class.getName();
                if (isSubclass && fieldClassName.startsWith(className) || !isSubclass && fieldClassName.equals(className)) {
                    List<Field2> fields = objectClass.getAllFields();
                    if (entry.getIndex() >= 0 && entry.getIndex() < fields.size()) {
                        Field2 field = fields.get(entry.getIndex());
                        for (String name : fieldNames) {
                            if (field.getName().equals(name)) {
                                return field;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the records of LinkedList nodes by a COLLECTION_CONTENT record of the list.
     */
    public List<MonitorRecord> filterLinkedListNodes(List<MonitorRecord> result0) {
        // A node-element reference is dropped and sets the flag. Records are then dropped until
        // the next one whose source class is a LinkedList subclass, which becomes a
        // COLLECTION_CONTENT record. For example, [X, node, Y, list, Z] becomes [X, content(list),
        // Z].
        List<MonitorRecord> ret = new ArrayList<>();

        boolean linkedListInstance = false;

        for (MonitorRecord record : result0) {
            ClassData field2class = record.getSource().getInfo();

            if (linkedListInstance && field2class.isSubclassOf(LINKED_LIST_CLASS)) {
                // add the entry class
                ret.add(new MonitorRecord(ReferenceType.COLLECTION_CONTENT,
                                          field2class.getAddress(),
                                          0L, 0, record.getSource()));
                linkedListInstance = false;
            }
            else if (findLinkedListElement(record.getInfo()) != null) {
                linkedListInstance = true;
            }
            else if (!linkedListInstance) {
                // keep, not a linked list node
                ret.add(record);
            }
        }

        return ret;
    }

    /**
     * Returns true if any of the entry keys tracks a collection reference.
     */
    public boolean hasWeakReference(Set<EntryKey> keys) {
        // Returns false for an empty set.
        for (EntryKey eachKey : keys) {
            if (eachKey.getType().isCollectionReference()) {
                return true;
            }
        }
        return false;
    }

    /**
     * value is a heap object index; key is true only for map and tree keys.
     */
    public static interface ReferenceVisitor {
        void visit(int value, boolean key) throws IOException;
    }

    public static interface PairVisitor extends ReferenceVisitor {
        /** Values are nullable */
        boolean visitFieldPair(EntryKey key, EntryKey value);
    }

    /**
     * Drops non-key calls and forwards keys with key=false, so set elements look like plain
     * values.
     */
    private static class KeyOnlyVisitor implements ReferenceVisitor {
        private final ReferenceVisitor delegate;

        public KeyOnlyVisitor(ReferenceVisitor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void visit(int value, boolean key) throws IOException {
            if (key) {
                delegate.visit(value, false);
            }
        }
    }

}
