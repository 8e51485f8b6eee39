/*
 * Samples JVM memory-pool usage, garbage-collection time and process CPU load through the
 * java.lang.management beans. init builds the list of sample descriptors and keeps the pool and
 * collector lists it built them from. sample then walks those same lists in the same order, so
 * each slot of its result lines up with the descriptor at that index. Collection and CPU figures
 * are rates between consecutive sample calls, tracked in the last-sample fields, so the first call
 * on a new sampler or after resetSampleTime yields zeros for them. getPermGenFree works on its own
 * and caches its pool lookup.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Sampler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JvmMetricsSampler {
    private List<MemoryPoolMXBean> memoryPools;
    private List<GarbageCollectorMXBean> garbageCollectors;
    private OperatingSystemMXBean osBean;
    /**
     * Holds one previous collection time per entry of garbageCollectors, index for index.
     */
    private long[] lastCollectionTimes;
    private long lastCpuTime;
    private long lastSampleTime;
    /**
     * Stays -1 until sampleCpu has read a process CPU time.
     */
    private int cpuPercent = -1;

    private MemoryPoolMXBean permGenPool;
    private boolean permGenChecked = false;

    private List<Sampler.SampleDescriptor> samples;

    /**
     * Scans the pools only on the first call, even when nothing matches. It keeps the matching
     * pool with the largest max and returns max minus used bytes, or -1 when no pool matched.
     */
    public long getPermGenFree() {
        if (!permGenChecked) {
            List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean bean : memoryPools) {
                String name = bean.getName();
                if (name.contains("Perm Gen") && !name.contains("shared") && !name.contains("ro") && !name.contains("RO")
                        && (permGenPool == null || permGenPool.getUsage().getMax() < bean.getUsage().getMax())) {
                    permGenPool = bean;
                }
            }
            permGenChecked = true;
        }
        if (permGenPool == null) return -1;
        return permGenPool.getUsage().getMax() - permGenPool.getUsage().getUsed();
    }

    public void resetSampleTime() {
        lastSampleTime = 0;
    }

    /**
     * Requires init or getSamples first, since samples, memoryPools and garbageCollectors are set
     * only there. Each pool adds used bytes and then committed bytes, divided by 1024 when
     * inKilobytes, and a pool with null usage reports 0 for both.
     */
    public long[] sample(boolean inKilobytes) {
        long[] result = new long[samples.size()];
        int resultIndex = 0;
        for (MemoryPoolMXBean memoryPool : memoryPools) {
            MemoryUsage usage = memoryPool.getUsage();
            long used = usage == null ? 0 : usage.getUsed();
            result[resultIndex++] = inKilobytes ? used / 1024 : used;
            long committed = usage == null ? 0 : usage.getCommitted();
            result[resultIndex++] = inKilobytes ? committed / 1024 : committed;
        }

        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastSampleTime;

        for (int i = 0; i < garbageCollectors.size(); i++) {
            GarbageCollectorMXBean collector = garbageCollectors.get(i);
            long time = collector.getCollectionTime();
            if (lastSampleTime == 0) {
                result[resultIndex++] = 0;
            }
            else {
                // Gives hundredths of a percent of wall time spent collecting. For example, 50 ms
                // of collection over 1000 ms elapsed gives 50 * 10000 / 1000 = 500, that is 5.00%.
                result[resultIndex++] = (time - lastCollectionTimes[i]) * 10000 / elapsed;
            }
            // Stored even on the first call so that the next call has a baseline.
            lastCollectionTimes[i] = time;
        }

        if (osBean != null) {
          // This slot exists only when init added the CPU descriptor, which it does exactly when
          // it left osBean non-null.
          result[resultIndex++] = sampleCpu(elapsed);
        }
      
        // Updated only after the collector and CPU rates are computed, because both divide by the
        // gap since this previous value.
        lastSampleTime = currentTime;
        
        return result;
    }

    private boolean isProcessCpuSupported() {
        // Callers must first confirm that osBean is a com.sun.management.OperatingSystemMXBean, or
        // this cast throws ClassCastException.
        return ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuTime() > -1;
    }

    private long sampleCpu(long elapsed) {
        if (osBean != null) {
            com.sun.management.OperatingSystemMXBean osBean0 = (com.sun.management.OperatingSystemMXBean) osBean;
            long processTime = osBean0.getProcessCpuTime();
            if (processTime > -1) {
                long milliSeconds = 0;
                if (lastSampleTime > 0) {
                    // Turns nanoseconds of CPU over elapsed milliseconds, per processor, into
                    // hundredths of a percent. For example, 500000000 ns over 1000 ms on 2
                    // processors gives 500000000 * 10000 / 1000000 / 1000 / 2 = 2500, that is
                    // 25.00%, and cpuPercent becomes 25.
                    milliSeconds = (processTime - lastCpuTime) * 10000 / 1000000 / elapsed / osBean0.getAvailableProcessors();
                }
                lastCpuTime = processTime;

                cpuPercent = (int) (milliSeconds / 100);
                return milliSeconds;
            }
        }
        
        // Returns -1 when there is no usable bean or the JVM reports process CPU time as
        // unsupported.
        return -1;
    }

    public List<Sampler.SampleDescriptor> getSamples() {
        if (samples == null) {
            init();
        }
        return samples;
    }

    /**
     * Rebuilds the descriptor, pool and collector lists from scratch, replacing what sample reads.
     */
    public JvmMetricsSampler init() {
        samples = new ArrayList<Sampler.SampleDescriptor>();
        memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        // Each pool gets two descriptors, matching the used and committed values that sample
        // writes. They use codes 1 and 2 for heap pools and 4 and 5 otherwise, and both carry the
        // pool's max, or 0 if its usage is null.
        for (MemoryPoolMXBean memoryPool : memoryPools) {
            MemoryUsage usage = memoryPool.getUsage();
            long max = usage == null ? 0 : usage.getMax();
            if (memoryPool.getType() == MemoryType.HEAP) {
                samples.add(new Sampler.SampleDescriptor(memoryPool.getName(), 1, max));
                samples.add(new Sampler.SampleDescriptor(memoryPool.getName(), 2, max));
            }
            else {
                samples.add(new Sampler.SampleDescriptor(memoryPool.getName(), 4, max));
                samples.add(new Sampler.SampleDescriptor(memoryPool.getName(), 5, max));
            }
        }

        garbageCollectors = new ArrayList<GarbageCollectorMXBean>(ManagementFactory.getGarbageCollectorMXBeans());
        Iterator<GarbageCollectorMXBean> it = garbageCollectors.iterator();
        while (it.hasNext()) {
            GarbageCollectorMXBean gc = it.next();
            long time = gc.getCollectionTime();
            // A collection time of -1 means the bean does not report it. Such collectors are
            // dropped from the list so that sample never reads them.
            if (time == -1) {
                it.remove();
            }
            else {
                samples.add(new Sampler.SampleDescriptor(gc.getName(), 8, -1));
            }
        }

        try {
            // Looked up by name so that init still completes on a JVM without this class; osBean
            // then stays unset and no CPU descriptor is added.
            Class osBeanClass = Class.forName("com.sun.management.OperatingSystemMXBean");

            osBean = ManagementFactory.getOperatingSystemMXBean();
            // isInstance is checked first, so the cast inside isProcessCpuSupported only runs on a
            // compatible bean.
            if (!osBeanClass.isInstance(osBean) || !isProcessCpuSupported()) {
                this.osBean = null;
            }
            else {
                samples.add(new Sampler.SampleDescriptor("CPU usage", 7, -1));
            }
        }
        catch (ClassNotFoundException e) {
            // never mind
        }

        // Sized after unsupported collectors were removed, so its indices match garbageCollectors.
        lastCollectionTimes = new long[garbageCollectors.size()];
        return this;
    }

    public int getCpuPercent() {
        return cpuPercent;
    }
}
