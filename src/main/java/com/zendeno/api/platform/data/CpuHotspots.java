package com.zendeno.api.platform.data;

import com.zendeno.api.platform.structures.ProfilingValue;

import java.util.List;

/**
 * The CPU hotspots of a recording and the total time.
 */
public interface CpuHotspots {
    List<ProfilingValue> getHotspots();

    long getTotalTime();
}
