package com.zendeno.api.agent.probe;

/**
 * Unit of a probe telemetry.
 */
public enum Unit {
    PLAIN,
    PERCENT,
    BYTES,
    MICROSECONDS,
    PER_SECOND
}
