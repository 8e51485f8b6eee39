/*
 * Requests a duplicate primitive wrapper inspection for one primitive type; the constructor fixes
 * the inspection type to DUPLICATE_PRIMITIVE_WRAPPERS, so only the kind and the primitive type
 * vary.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;
import com.zendeno.core.heap.PrimitiveType;

public class DuplicateWrapperRequest extends InspectionRequest {

    private PrimitiveType wrappers;

    public DuplicateWrapperRequest(int kind, PrimitiveType wrappers) {
        super(kind, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.wrappers = wrappers;
    }

    public PrimitiveType getWrappers() {
        return wrappers;
    }

}
