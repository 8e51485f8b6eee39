/*
 * Builds the set of objects that visited objects reference through any selected key, adding them
 * to the result set held by ReferenceQuery. A selected key adds its one referenced item, or, for a
 * null item, every outgoing reference of the source. Keys that are not selected can still match
 * inside collections: when matched is set, entries are expanded and PairMatcher keeps only the
 * sides whose field key is selected.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.query.ObjectGraph;

import java.io.IOException;
import java.util.Set;

class OutgoingCollector extends ReferenceQuery {

    private PairMatcher matcher = new PairMatcher();

    public OutgoingCollector(HeapAnalysisSession snapshot, ObjectIdSet container, Set<EntryKey> selection) {
        super(snapshot, container, selection);
    }

    @Override
    public void visit(MonitorRecord record, Long item) throws IOException {
        if (targets.contains(record.getInfo())) {
            if (item != null) {
                scope.addRecord(snapshot.getItemData(item.intValue()), item.intValue());
            } else {
                snapshot.visitOutgoing((int) record.getSource().getLength(), new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                    @Override
                    public boolean visit(int value, int idx, boolean direct) throws IOException {
                        scope.addRecord(snapshot.getItemData(value), value);
                        return true;
                    }
                });
            }
        } else if (matched && item != null) {
            getIndex().expandCollectionEntries(record, matcher, true);
        }
    }

    public class PairMatcher implements ObjectGraph.PairVisitor {

        boolean fromSet;
        boolean toSet;

        @Override
        public void visit(int index, boolean fromNode) throws IOException {
            // Uses the flags from the latest visitFieldPair call, so a pair with only its to key
            // selected adds only to-side nodes.
            if ((fromNode && fromSet) || (!fromNode && toSet)) {
                scope.addRecord(snapshot.getItemData(index), index);
            }
        }

        @Override
        public boolean visitFieldPair(EntryKey from, EntryKey to) {
            fromSet = targets.contains(from);
            toSet = targets.contains(to);
            // Reports whether either side of the pair is selected.
            return fromSet || toSet;
        }

    }

}
