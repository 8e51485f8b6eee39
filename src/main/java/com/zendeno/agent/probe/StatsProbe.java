package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeContext;

/**
 * A probe that supplies the values of its custom telemetries as longs: numbers[0] is a count,
 * numbers[1] an average or Long.MIN_VALUE when there is none.
 */
public interface StatsProbe {

    /**
     * Fills numbers in place; the array needs room for at least two values.
     */
    void collectStats(ProbeContext probeContext, long[] numbers);
}
