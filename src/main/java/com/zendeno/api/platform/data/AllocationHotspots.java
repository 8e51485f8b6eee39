package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.ProfilingValue;

import java.util.List;

/**
 * The allocation hotspots of a recording and the total size allocated.
 */
public interface AllocationHotspots {
    long getTotalSize();

    List<ProfilingValue> getAllocationHotspots();
}
