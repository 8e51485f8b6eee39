/*
 * ProfilingData subtype that only reports itself as compound and streamable.
 */
package com.zendeno.core.data;

public class AlwaysSupportedRecord extends ProfilingData
{
    @Override
    public boolean isCompound()
    {
        return true;
    }

    @Override
    public boolean isStreamable()
    {
        return true;
    }
}
