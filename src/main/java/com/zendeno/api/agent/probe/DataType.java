package com.zendeno.api.agent.probe;

/**
 * Type of an additional data slot of a probe event.
 */
public enum DataType {
    OBJECT,
    STRING,
    INTERNED_STRING,
    BOOLEAN,
    INT,
    LONG,
    FLOAT,
    DOUBLE
}
