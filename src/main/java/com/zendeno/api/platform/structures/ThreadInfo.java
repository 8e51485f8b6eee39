package com.zendeno.api.platform.structures;

/**
 * A thread of the profiled JVM; times are in the agent's clock.
 */
public interface ThreadInfo {
    /**
     * Returned as a boxed Long, unlike the other numeric getters.
     */
    Long getThreadId();

    String getThreadName();

    String getGroupName();

    String getParentName();

    long getThreadStartTime();

    long getThreadEndTime();

    long getThreadCPUTime();
}
