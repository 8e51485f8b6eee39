/*
 * Concrete request that writes only the inherited enabled boolean.
 */
package com.zendeno.core.recording;

public class PlainFlagRequest
        extends AbstractRequest {
    public PlainFlagRequest(boolean enabled) {
        super(enabled);
    }
}
