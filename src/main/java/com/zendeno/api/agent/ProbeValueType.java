package com.zendeno.api.agent;

/**
 * The value that is tracked for a probe object.
 */
public enum ProbeValueType {
    COUNT,
    TIMES,
    THROUGHPUT
}
