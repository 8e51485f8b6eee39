package com.zendeno.api.agent.probe;

/**
 * An event recorded by a probe.
 */
public interface ProbeEvent {

    int getControlObjectId();

    /**
     * Returns a ProbeEvent, so further calls can be chained.
     */
    ProbeEvent additionalData(Object[] additionalData);
}
