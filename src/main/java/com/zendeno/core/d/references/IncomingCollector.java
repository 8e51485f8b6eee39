/*
 * Groups the objects that visited objects reference by the key that leads to them, adding each in
 * SET mode to an aggregate in the shared entries map. Field and static references arrive with the
 * referenced index. Array content arrives with a null item and is enumerated through the
 * snapshot's outgoing references. When includeDirect is set, collection entries are also expanded
 * through the outgoing-reference graph, and RelationMatcher files each side of a pair under its
 * own field key.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceAggregate;
import com.zendeno.core.query.ObjectGraph;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.IOException;
import java.util.Map;

class IncomingCollector extends ReferenceVisitor {

    private final RelationMatcher matcher;
    private final IntFileStore scope;
    private Map<EntryKey, ReferenceAggregate> entries;
    private boolean includeDirect;

    public IncomingCollector(HeapAnalysisSession snapshot, Map<EntryKey, ReferenceAggregate> entries, boolean includeDirect, IntFileStore scope) {
        super(snapshot);
        this.entries = entries;
        this.includeDirect = includeDirect;
        this.matcher = new RelationMatcher(scope);
        this.scope = scope;
    }

    @Override
    public void visit(MonitorRecord record, Long item) throws IOException {
        if (item != null) {
            storeResult(record.getInfo(), snapshot.getItemData(item.intValue()), scope);
            if (includeDirect) {
                getIndex().expandCollectionEntries(record, matcher, true);
            }
        } else {
            // The source's length value serves as its item index, as in
            // ReferenceCollector.visitRef.
            snapshot.visitOutgoing((int) record.getSource().getLength(), new com.zendeno.core.dump.outgoing.ReferenceVisitor() {
                @Override
                public boolean visit(int value, int idx, boolean direct) throws IOException {
                    storeResult(record.getInfo(), snapshot.getItemData(value), scope);
                    return true;
                }
            });
        }
    }

    private void storeResult(EntryKey key, RecordInfo ref, IntFileStore scope) throws IOException {
        // References the snapshot cannot resolve are dropped, so no aggregate is created for them.
        if (ref == null) return;
        ReferenceCollector.getOrCreate(key, entries).addRecord(ReferenceAggregate.AccumulationMode.SET, ref, snapshot, scope);
    }

    public class RelationMatcher implements ObjectGraph.PairVisitor {

        private EntryKey sourceKey;
        private EntryKey targetKey;
        private final IntFileStore scope;

        public RelationMatcher(IntFileStore scope) {
            this.scope = scope;
        }

        @Override
        public void visit(int index, boolean fromNode) throws IOException {
            storeResult(fromNode ? sourceKey : targetKey, snapshot.getItemData(index), scope);
        }

        @Override
        public boolean visitFieldPair(EntryKey from, EntryKey to) {
            this.sourceKey = from;
            this.targetKey = to;
            // Every pair is accepted, so both sides of each expanded entry are stored.
            return true;
        }

    }

}
