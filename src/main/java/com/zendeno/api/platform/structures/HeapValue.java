package com.zendeno.api.platform.structures;

/**
 * Instance count and shallow size of a class or group in a heap.
 */
public interface HeapValue {
    long getInstanceCount();

    long getShallowSize();
}
