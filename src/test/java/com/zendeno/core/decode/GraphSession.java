/*
 * A HeapAnalysisSession whose object graph is a plain int[][]. Object ids are array indexes, and
 * both outgoing and incoming references are read from that array. Each id given to the constructor
 * becomes a JNI_GLOBAL root. Scanning, item loading and statistics do nothing, so only graph
 * walks, root lists and reference lookups are backed by data.
 */
package com.zendeno.core.decode;

import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Test stand-in: a session over a hand-made object graph instead of an indexed dump. edges[i] holds
 * the outgoing references of object i; the given roots are GC roots.
 */
public class GraphSession extends HeapAnalysisSession {
    private final int[][] edges;
    private final List<HeapItem> roots = new ArrayList<>();

    public GraphSession(int[][] edges, int... rootIds) {
        super(null, 0, 1 << 20, null, null, 0, null, false, false, null);
        this.edges = edges;
        for (int id : rootIds) {
            HeapItem root = HeapItem.placeholder(id);
            root.type = ReferenceType.JNI_GLOBAL;
            roots.add(root);
        }
    }

    public ProgressReporter newProgressReporter() {
        return new ProgressReporter(this, false, null);
    }

    @Override protected boolean runScan() { return false; }
    @Override protected HeapItem createItemFactory() { return null; }
    @Override public void scan(ScanMode mode, Visitor visitor, RecordVisitor recordVisitor) { }
    @Override public int getItemCount() { return edges.length; }
    /**
     * Gives -1 when edges is empty.
     */
    @Override public int getMaxId() { return edges.length - 1; }
    @Override public List<HeapItem> getPendingItems() { return roots; }
    @Override public void saveInitialStats() { }
    @Override public com.zendeno.core.heap.HeapItem getObjectAtIndex(int id, boolean fullLoad) { return null; }
    /**
     * Returns a new empty lookup on each call, so nothing stored in it is kept.
     */
    @Override public ObjectLookup<ClassDump> getAddressCache() { return new DefaultObjectLookup<>(); }

    @Override
    public void visitOutgoing(int source, ReferenceVisitor visitor) throws IOException {
        // The visitor first sees a blank HeapEntry. If it refuses it, no references are reported
        // and finish is not called.
        if (visitor.accept(new HeapEntry())) {
            for (int i = 0; i < edges[source].length; i++) {
                // The field number is the position in edges[source]. A false from visit ends the
                // walk early and also skips finish.
                if (!visitor.visit(edges[source][i], i, false)) {
                    return;
                }
            }
            visitor.finish();
        }
    }

    @Override
    public IntIterator getIterator(int id, boolean includeA, boolean includeB) {
        // Finds referrers by scanning every edge of every object, so each call costs the total
        // edge count. Both include flags are ignored.
        IdTree referrers = new IdTree();
        for (int source = 0; source < edges.length; source++) {
            for (int target : edges[source]) {
                if (target == id) {
                    referrers.add(source);
                }
            }
        }
        return referrers.iterator();
    }

    @Override
    public void collectReferences(Collection<MonitorRecord> result, int id, int target) {
        // Always yields one INSTANCE_FIELD record from id to target, whether or not edges holds
        // that reference.
        result.add(new MonitorRecord(ReferenceType.INSTANCE_FIELD, (long) id, (long) target, 0, null));
    }
}
