/*
 * Request for a duplicate-array inspection where the caller supplies the inspection type; every
 * value is stored once at construction and only read back through getters.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;
import com.zendeno.core.heap.HeapValueType;

public class DuplicateArraysRequest extends ThresholdRequest {

    private HeapValueType group;

    /**
     * Combines the index from ThresholdRequest with a heap value type.
     */
    public DuplicateArraysRequest(int kind, InspectionType type, int index, HeapValueType group) {
        super(kind, type, index);
        this.group = group;
    }

    public HeapValueType getGroup() {
        return group;
    }

}
