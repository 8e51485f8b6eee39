package com.zendeno.api.agent.probe;

/**
 * A probe that supplies the values of its custom telemetries when they are sampled.
 */
public interface TelemetryProbe extends Probe {

    /**
     * The probe writes its values into the given array instead of returning them.
     */
    void fillTelemetryData(ProbeContext probeContext, int[] entryValues);
}
