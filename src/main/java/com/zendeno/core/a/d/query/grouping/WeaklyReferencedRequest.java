/*
 * Requests the weakly referenced inspection for a given reference kind; the constructor fixes the
 * inspection type to WEAKLY_REFERENCED, leaving the caller only the kind and the reference kind.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;
import com.zendeno.core.heap.ReferenceKind;

public class WeaklyReferencedRequest extends InspectionRequest {

    private ReferenceKind weakRefs;

    public WeaklyReferencedRequest(int kind, ReferenceKind weakRefs) {
        super(kind, InspectionType.WEAKLY_REFERENCED);
        this.weakRefs = weakRefs;
    }

    public ReferenceKind getWeakRefs() {
        return weakRefs;
    }

}
