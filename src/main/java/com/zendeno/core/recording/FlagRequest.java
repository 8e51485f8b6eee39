package com.zendeno.core.recording;

/**
 * A simple request with a single boolean flag.
 */
public class FlagRequest extends AbstractRequest
{
    /**
     * Writes only what the base request writes.
     */
    public FlagRequest(boolean flag)
    {
        super(flag);
    }
}
