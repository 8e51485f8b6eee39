/*
 * Daemon thread at maximum priority that, about once a second, takes JVM metric samples and heap
 * totals and hands them to native doSampling. Outside perfino mode it also checks thresholds and
 * runs ProbeHandler sampling when the native call returns true. It registers the MBean once after
 * a start-up delay. In perfino mode it ends after a round in which the native call returns false.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.ThresholdManager;
import com.zendeno.agent.util.JvmMetricsSampler;

import java.util.List;

public class Sampler extends Thread
{
    private static JvmMetricsSampler managementDataProvider = new JvmMetricsSampler();
    private static boolean firstInit = true;
    private boolean perfino;

    private native boolean doSampling(long totalMem, long freeMem, long[] samples);

    public Sampler(String id, boolean isPerfino)
    {
        super(id);
        perfino = isPerfino;
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
    }

    public static long getAvailablePermGen()
    {
        return managementDataProvider.getPermGenFree();
    }

    @Override
    public void run()
    {
        // firstInit is static, so only the first Sampler to run sends the descriptions to native
        // code.
        if (firstInit)
        {
            firstInit = false;
            initAllDescriptions();
        }

        managementDataProvider.resetSampleTime();

        Runtime runtime = Runtime.getRuntime();
        int c = 1;
        while (true)
        {
            boolean stopSampling = false;
            try
            {
                long[] samples = managementDataProvider.sample(true);
                long totalMem = runtime.totalMemory();
                long freeMem = runtime.freeMemory();
                int heapUsagePercent = -1;
                long maxMemory = runtime.maxMemory();

                // maxMemory returns Long.MAX_VALUE when there is no limit, and the percentage then
                // stays -1. Example: total 512 MB, free 128 MB and max 1024 MB give 384 * 100 /
                // 1024 = 37.
                if (maxMemory != Long.MAX_VALUE)
                {
                    heapUsagePercent = (int) (((totalMem - freeMem) * 100) / maxMemory);
                }
                boolean sampleEventPipes = doSampling(totalMem, freeMem, samples);

                if (!perfino)
                {
                    ThresholdManager.check(heapUsagePercent, managementDataProvider.getCpuPercent());
                    // ProbeHandler.doSampling runs while this thread holds the collector's
                    // telemetryTimes lock.
                    synchronized (ProbeHandler.getJavaCollector().telemetryTimes)
                    {
                        if (sampleEventPipes)
                        {
                            ProbeHandler.doSampling();
                        }
                    }
                }
                else if (!sampleEventPipes)
                {
                    // in perfino mode the thread ends after the next pause once sampling is declined
                    stopSampling = true;
                }
            }
            catch (Throwable t)
            {
            }

            // Errors in a round are swallowed, so the loop goes on, and the pause happens even
            // after a failed round.
            try
            {
                sleep(1000L);
                if (!perfino)
                {
                    // c counts pauses from 1; when it reaches MBEAN_DELAY the MBean is registered
                    // and c moves past the limit, so neither branch runs again.
                    if (c == AgentConstants.MBEAN_DELAY)
                    {
                        Agent.registerMBean();
                        c++;
                    }
                    else if (c < AgentConstants.MBEAN_DELAY)
                    {
                        c++;
                    }
                }
            }
            catch (Throwable t)
            {
            }

            // Checked after the pause, so a perfino sampler sleeps once more before ending.
            if (stopSampling)
            {
                return;
            }
        }
    }

    /**
     * Entry i of each of the three parallel arrays comes from descriptor i; nothing is sent for an
     * empty list.
     */
    private void initAllDescriptions()
    {
        final List<SampleDescriptor> sds = managementDataProvider.getSamples();
        if (sds.size() > 0)
        {
            String[] names = new String[sds.size()];
            int[] indexes = new int[sds.size()];
            long[] values = new long[sds.size()];
            for (int i = 0; i < sds.size(); i++)
            {
                SampleDescriptor sampleDescriptor = sds.get(i);
                names[i] = sampleDescriptor.name;
                indexes[i] = sampleDescriptor.index;
                values[i] = sampleDescriptor.value;
            }
            initDescriptions(names, indexes, values);
        }
    }

    public native void initDescriptions(String[] names, int[] indexes, long[] values);

    public static class SampleDescriptor
    {
        String name;
        int index;
        long value;

        public SampleDescriptor(String name, int index, long value)
        {
            this.name = name;
            this.index = index;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public int getIndex()
        {
            return index;
        }

        public long getValue()
        {
            return value;
        }
    }
}
