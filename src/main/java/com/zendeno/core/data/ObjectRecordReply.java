/*
 * Concrete record-list result whose constructors pass straight to the base class: a given list, an
 * empty list, or an error with records null.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ReferenceAggregate;

import java.util.ArrayList;

public class ObjectRecordReply extends AbstractObjectRecordResponse {
    public ObjectRecordReply(ArrayList<ReferenceAggregate> arrayList) {
        super(arrayList);
    }

    public ObjectRecordReply() {
    }

    public ObjectRecordReply(Throwable th) {
        super(th);
    }
}
