/*
 * Session API over a profiled JVM or snapshot: it switches recording of CPU, allocation and
 * payload data on or off and queries the results as trees, hotspot lists, thread infos and heap
 * totals. Hotspot queries return ProfilingValue entries, and the backtrace methods take a
 * ProfilingValue to build a tree for it. ProfilingValue resolves its descriptor through a
 * Connection, so values and connection are used together.
 */
package com.zendeno.api.platform.connection;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;

import java.util.Collection;
import java.util.Set;

/**
 * A connection to a profiled JVM or a snapshot; descriptors are resolved through it. Each query
 * is answered by the agent before it returns.
 */
public interface Connection {
    void close();

    void recordCpuData(boolean record);

    void recordAllocations(boolean record);

    void recordPayload(boolean enabled, String probeKey);

    ProbeInfo getProbeInfo();

    Set<HeapValue> getTotalHeapUsage();

    RecordedHeapUsage getRecordedHeapUsage(boolean record);

    /**
     * The two overloads differ only in how classes are chosen, by an array of descriptors or by
     * the String defaultTab; the other arguments are the same.
     */
    Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors,
            boolean excludeWrappers);

    Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String defaultTab, boolean excludeWrappers);

    /**
     * Takes a ProfilingValue, such as one from getAllocationHotspots, and answers with a Tree for
     * it.
     */
    Tree getAllocationHotspotBacktrace(ProfilingValue hotspot);

    AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness,
            Descriptor[] classOrArrayDescriptors, boolean excludeWrappers, boolean calledDeeper);

    AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String defaultTab,
            boolean excludeWrappers, boolean calledDeeper);

    Tree getPayloadHotspotBacktrace(ProfilingValue data);

    /**
     * Payload hotspots are picked by payload name and narrowed by the given threads and thread
     * status.
     */
    Collection<? extends ProfilingValue> getPayloadHotspots(String payloadName, Collection<ThreadInfo> threads,
            Aggregation aggregation, ThreadStatus threadState);

    CpuHotspots getCpuHotspots(Collection<ThreadInfo> threads, Aggregation aggregation,
            ThreadStatus threadState, boolean calledDeeper);

    Tree getCpuTree(Collection<ThreadInfo> threads, Aggregation aggregation, ThreadStatus threadState);

    Collection<ThreadInfo> getThreadInfos();

    Tree getCpuHotspotBacktrace(ProfilingValue data);
}
