package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.HeapValue;

import java.util.Set;

/**
 * The recorded objects per class: those collected by the garbage collector and those still live.
 */
public interface RecordedHeapUsage {
    Set<HeapValue> getHeapValuesGC();

    Set<HeapValue> getHeapValuesLive();
}
