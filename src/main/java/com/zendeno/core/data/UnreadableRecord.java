/*
 * Neither compound nor streamable, and writeTo always throws UnsupportedOperationException, so
 * this record cannot be written out.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class UnreadableRecord extends ProfilingData
{
    @Override
    public void writeTo(ProfilingDataOutput bos, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }

    @Override
    public boolean isStreamable()
    {
        return false;
    }
}
