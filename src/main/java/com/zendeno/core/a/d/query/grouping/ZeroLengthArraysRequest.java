/*
 * Carries a heap value type, the kind and a caller-chosen inspection type for a zero-length-array
 * inspection; the fields are set once and only read afterwards.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;
import com.zendeno.core.heap.HeapValueType;

public class ZeroLengthArraysRequest extends InspectionRequest {

    private HeapValueType group;

    public ZeroLengthArraysRequest(int kind, InspectionType type, HeapValueType group) {
        super(kind, type);
        this.group = group;
    }

    public HeapValueType getGroup() {
        return group;
    }

}
