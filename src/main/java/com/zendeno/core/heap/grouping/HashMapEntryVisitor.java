/*
 * Visits a HashMap's outgoing references and, for the one held in the table or elementData field,
 * hands that array to ChainNodeVisitor, which fills nodes with the bucket heads.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.util.collections.lists.IdTree;

import java.io.IOException;

class HashMapEntryVisitor extends ReferenceVisitor {

    final int tableField;
    final int elementDataField;
    final IdTree nodes;
    final HashMapDistributionInspection outer;

    HashMapEntryVisitor(HashMapDistributionInspection outer, int tableField, int elementDataField, IdTree nodes) {

        this.outer = outer;
        this.tableField = tableField;
        this.elementDataField = elementDataField;
        this.nodes = nodes;
    }

    @Override
    public boolean visit(int oid, int fieldIdx, boolean b) throws IOException {
        if (fieldIdx == tableField || fieldIdx == elementDataField) {
            // HashMap.table
            this.outer.analysis.visitOutgoing(oid, new ChainNodeVisitor(this));
            // Returns false so the map's remaining fields are not visited once the array has been
            // handled.
            return false;
        }
        return true;
    }

}
