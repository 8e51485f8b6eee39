package com.zendeno.core.recording;

import com.zendeno.agent.io.BaseSerializable;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

/**
 * A flag request for a named feature.
 */
public class NamedFlagRequest extends BaseSerializable
{
    private String name;
    private boolean flag;

    public NamedFlagRequest(String name, boolean flag)
    {
        this.name = name;
        this.flag = flag;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        // The base serialization comes first, then the name and the flag.
        super.write(d, version);

        d.writeUTF(name);
        d.writeBoolean(flag);
    }
}
