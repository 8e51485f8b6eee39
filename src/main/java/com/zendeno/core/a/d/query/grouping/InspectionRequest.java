/*
 * Base of the grouping inspection requests: it adds an inspection type to the integer kind kept by
 * BaseRequest, and each subclass layers its own parameters on top.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;
import com.zendeno.core.report.request.BaseRequest;

public class InspectionRequest extends BaseRequest {

    private InspectionType type;

    public InspectionRequest(int kind, InspectionType type) {
        super(kind);
        this.type = type;
    }

    public InspectionType getType() {
        return type;
    }

}
