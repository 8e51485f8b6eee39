/*
 * Carries one name on top of the kind and inspection type kept by InspectionRequest; here the
 * caller chooses the inspection type rather than having it fixed.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;

public class DerivedInstancesRequest extends InspectionRequest {

    private String name;

    public DerivedInstancesRequest(int kind, InspectionType type, String name) {
        super(kind, type);
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
