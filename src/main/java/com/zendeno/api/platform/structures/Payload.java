package com.zendeno.api.platform.structures;

/**
 * A payload recorded by a probe (an SQL statement, a URL, ...) with the probe's payload type.
 */
public interface Payload {
    String getDescription();

    int getType();
}
