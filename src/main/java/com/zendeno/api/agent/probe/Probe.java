package com.zendeno.api.agent.probe;

/**
 * A probe. Its meta data describes what it records.
 */
public interface Probe {

    ProbeMetaData getMetaData();
}
