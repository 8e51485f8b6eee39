/*
 * Adds one integer index to an inspection request; DuplicateArraysRequest builds on it and passes
 * the index through its own constructor.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;

public class ThresholdRequest extends InspectionRequest {

    private int index;

    public ThresholdRequest(int kind, InspectionType type, int index) {
        super(kind, type);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
