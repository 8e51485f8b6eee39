/*
 * Lists the three java.lang.ref reference kinds. Each has a display label, returned by toString,
 * and the fully qualified name of its reference class, such as java.lang.ref.WeakReference.
 */
package com.zendeno.core.heap;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public enum ReferenceKind {
    
    WEAK("Weak reference", WeakReference.class.getName()),
    SOFT("Soft reference", SoftReference.class.getName()),
    PHANTOM("Phantom reference", PhantomReference.class.getName());
    
    private String label;
    
    private String className;
    
    private ReferenceKind(String label, String className) {
        this.label = label;
        this.className = className;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    public String getClassName() {
        return className;
    }

}
