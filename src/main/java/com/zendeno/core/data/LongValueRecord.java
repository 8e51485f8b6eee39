/*
 * Message record carrying one long, read after the base fields; it is compound and streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class LongValueRecord extends ProfilingDataMessage
{
    private long value;

    public LongValueRecord()
    {
    }

    public long getValue()
    {
        return value;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        // The value stays 0 until readFrom runs, because the constructor sets nothing.
        value = dataReader.readLong();
    }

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
