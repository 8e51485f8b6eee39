package com.zendeno.api.agent.probe;

/**
 * Supplies user probes; named by the system property zendeno.probeProvider and created with its
 * public no-arg constructor.
 */
public interface ProbeProvider {

    Probe[] getProbes();
}
