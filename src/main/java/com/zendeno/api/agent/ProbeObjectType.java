package com.zendeno.api.agent;

/**
 * The kind of probe object whose values are tracked.
 */
public enum ProbeObjectType {
    HOTSPOT,
    CONTROL_OBJECT_FROM_DESCRIPTION,
    CONTROL_OBJECT_FROM_ID
}
