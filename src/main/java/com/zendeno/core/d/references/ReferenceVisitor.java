/*
 * Base for visitors fed by ReferenceCollector.visitRef. Each call gets a key record and, unless
 * null, an item index; getIndex exposes the outgoing-reference graph.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.query.ObjectGraph;

import java.io.IOException;

abstract class ReferenceVisitor {

    protected HeapAnalysisSession snapshot;

    public ReferenceVisitor(HeapAnalysisSession snapshot) {
        this.snapshot = snapshot;
    }

    public abstract void visit(MonitorRecord record, Long item) throws IOException;

    public ObjectGraph getIndex() {
        return snapshot.getOutgoingRefs();
    }

}
