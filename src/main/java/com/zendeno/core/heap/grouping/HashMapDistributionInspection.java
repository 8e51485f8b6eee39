/*
 * Measures how unevenly each java.util.HashMap in a set spreads its entries and groups the maps
 * into 10% buckets by collision percentage. For each map, HashMapEntryVisitor and ChainNodeVisitor
 * gather the objects referenced from its table or elementData array as bucket heads.
 * collisionPercent then walks each chain through the next field to count entries. Maps with no
 * heads, or with fewer entries than the threshold, are left out.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdTree;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapDistributionInspection {
    /*internal*/ HeapAnalysisSession analysis;

    public HashMapDistributionInspection(HeapAnalysisSession analysis) {
        this.analysis = analysis;
    }

    public ProfilingData findHashMaps(ObjectIdSet oidSet, int threshold) throws IOException {
        // A zero threshold becomes 1, so maps with no counted entries fail the totalSize check and
        // the empty message reads "1 entry".
        if (threshold == 0) {
            threshold = 1;
        }

        PercentBuckets collisionBuckets = new PercentBuckets(-1, analysis, true);
        int totalCount = oidSet.size();
        long ctr = 0;
        for (IntIterator iter = oidSet.iterator(); iter.hasNext();) {
            analysis.reportProgress(ProgressStage.CREATING_DATA_SET, 100 * ++ctr / totalCount);

            int oid = iter.next();
            RecordInfo data = analysis.getItemData(oid);
            if (data.getInfo() != null && data.getInfo().getName().equals("java.util.HashMap")) {
                IdTree nodes = new IdTree();
                // Field positions are looked up again for every map, from that map's own class.
                int tableFieldIdx = fieldIndex(data.getInfo(), "table");
                int edFieldIdx = fieldIndex(data.getInfo(), "elementData");
                analysis.visitOutgoing(oid, new HashMapEntryVisitor(this, tableFieldIdx, edFieldIdx, nodes));
                int collisionPercent = collisionPercent(nodes, threshold);

                if (collisionPercent > -1) {
                    collisionBuckets.addReference(oid, collisionPercent);
                }
            }
        }
        if (collisionBuckets.isEmpty()) {
            return new HeapDumpSetCollection("There are no HashMaps with at least " + threshold + (threshold == 1 ? " entry" : " entries") + " in this set.");
        }
        return collisionBuckets.buildResult("enqueued", "Hash Maps");
    }

    private int collisionPercent(IdTree nodes, int threshold) throws IOException {
        // The next field position is taken from the first head's class and applied to every node;
        // it is -1 when there are no heads or no class info, and then the map is skipped.
        final int head = nextFieldIndex(nodes);
        if (head == -1) {
            return -1;
        }

        int totalSize = 0;
        int collisionsSize = 0;
        // One-element array so the anonymous visitor can move the walk on to the next node.
        final int[] idx = new int[1];
        for (IntIterator iter = nodes.iterator(); iter.hasNext();) {
            idx[0] = iter.next();
            int size = 0;
            // Walks one chain while size counts its nodes: accept clears idx so a node with no
            // next reference ends the walk, and visit sets idx to the next node, returning false
            // to stop scanning that node's other fields.
            for (; idx[0] != -1; size++) {
                analysis.visitOutgoing(idx[0], new ReferenceVisitor() {
                    @Override
                    public boolean accept(HeapEntry item) throws IOException {
                        // reset (break recursion)
                        idx[0] = -1;
                        return true;
                    }

                    @Override
                    public boolean visit(int oid, int fieldIdx, boolean isStatic) throws IOException {
                        if (fieldIdx == head) {
                            idx[0] = oid;
                            return false;
                        }
                        return true;
                    }

                });

            }
            totalSize += size;
            // Each chain adds its length minus one; e.g. chains of 1, 1 and 3 give total 5 and
            // collisions 2, so 2 * 100 / 5 = 40%, placed in the 40 - 49 bucket.
            collisionsSize += size - 1;
        }

        if (totalSize < threshold) {
            return -1;
        }
        return totalSize != 0 ? collisionsSize * 100 / totalSize : -1;
    }

    private int nextFieldIndex(IdTree nodes) throws IOException {
        if (nodes.size() > 0) {
            HeapEntry data = analysis.getItemData(nodes.get(0));
            if (data != null && data.getInfo() != null) {
                return fieldIndex(data.getInfo(), "next");
            }
        }
        return -1;
    }

    private int fieldIndex(ClassData classElem, String name) {
        ArrayList<Field2> fields = classElem.getAllFields();
        for (int i = 0; i < fields.size(); i++) {
            Field2 field = fields.get(i);
            if (field.getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
