/*
 * Concrete record-list result with the same three construction forms as its base: a list, an empty
 * list, or an error.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ReferenceAggregate;

import java.util.ArrayList;

public class ObjectRecordResponse extends AbstractObjectRecordResponse {
    public ObjectRecordResponse(ArrayList<ReferenceAggregate> arrayList) {
        super(arrayList);
    }

    public ObjectRecordResponse() {
    }

    public ObjectRecordResponse(Throwable th) {
        super(th);
    }
}
