/*
 * Adds each object referenced by the visited HashMap table array to the parent's nodes set, which
 * collisionPercent walks as bucket heads; returning true keeps the visit going.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.dump.outgoing.ReferenceVisitor;

import java.io.IOException;

class ChainNodeVisitor extends ReferenceVisitor {
    final HashMapEntryVisitor parent;

    ChainNodeVisitor(HashMapEntryVisitor parent) {
        this.parent = parent;
    }

    @Override
    public boolean visit(int oid, int fieldIdx, boolean b) throws IOException {
        // chain
        parent.nodes.add(oid);
        return true;
    }
}
