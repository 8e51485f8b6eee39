package com.zendeno.agent.probe.errors;

/**
 * What a configuration change does to a probe.
 */
public enum ProbeCallback {
    ENABLED,
    DISABLED,
    /**
     * The change leaves the probe enabled or disabled, as it was.
     */
    UNCHANGED
}
