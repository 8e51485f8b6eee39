/*
 * Read access to three id-keyed maps of method entries and execution site descriptors;
 * getActiveObjects gives the entry map currently in effect.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ExecutionSiteDescriptor;
import com.zendeno.core.heap.MethodEntry;

import java.util.Map;

public interface ObjectIndexes {

    Map<Long, MethodEntry> getObjects2();

    Map<Long, ExecutionSiteDescriptor> getRecords();

    Map<Long, MethodEntry> getActiveObjects();
}
