/*
 * Marks an object reference as pointing at a class loader, adding no state of its own to
 * ObjectRef.
 */
package com.zendeno.core.heap;

public class ClassLoaderRef extends ObjectRef {


    public ClassLoaderRef() {
    }

    public ClassLoaderRef(Long objectId) {
        super(objectId);
    }
}
