/*
 * Checks, one target object at a time, whether a referrer reaches it through one of the selected
 * keys, and records matches into the result set held by ReferenceQuery. Call begin with the
 * target's index before visiting its referrers, then read isFound.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.MonitorRecord;

import java.io.IOException;
import java.util.Set;

class HolderFinder extends ReferenceQuery {

    /**
     * True records every matching referrer; false records only the target, at most once per begin.
     */
    private boolean holdersMode;
    private int currentIndex;
    private boolean found;

    public HolderFinder(HeapAnalysisSession snapshot, boolean holdersMode, ObjectIdSet container, Set<EntryKey> targets) {
        super(snapshot, container, targets);
        this.holdersMode = holdersMode;
    }

    public void begin(int id) {
        this.found = false;
        this.currentIndex = id;
    }

    @Override
    public void visit(MonitorRecord record, Long item) throws IOException {
        if (matched && record.getSource() != null) {
            record = getIndex().resolveMapEntry(record, true);
        }
        // A null item, which array content produces, is accepted without checking which element
        // holds the target.
        if ((item == null || item.intValue() == currentIndex) && targets.contains(record.getInfo())) {
            if (holdersMode) {
                markFound(record.getSource());
            } else if (!found) {
                markFound(snapshot.getItemData(currentIndex));
            }
        }
    }

    private void markFound(RecordInfo info) {
        found = true;
        scope.addRecord(info, (int) info.getLength());
    }

    public boolean isFound() {
        return found;
    }

}
