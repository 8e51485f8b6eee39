package com.zendeno.agent.probe.config;

/**
 * Value type passed to or returned from an intercepted method's handler.
 */
public enum InterceptValueType {
    OBJECT,
    /**
     * Used where the handler takes or returns no value.
     */
    VOID
}
