/*
 * Holds an id with an enabled flag and writes the flag before the id; it cannot be read back.
 * equals and hashCode both use the id and the flag, so two pairs with the same id but different
 * flags are distinct. Calling setId changes the hash, so it should not be used while the pair sits
 * in a hashed collection.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * An ID/flag pair.
 */
public class IdFlagPair implements SnapshotSerializable
{
    private long id;
    private boolean enabled;

    public IdFlagPair(long id, boolean enabled)
    {
        this.id = id;
        this.enabled = enabled;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        d.writeBoolean(enabled);
        d.writeId(id);
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdFlagPair that = (IdFlagPair)o;

        if (id != that.id) return false;
        if (enabled != that.enabled) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by xoring its halves, then mixes in the flag; for
        // example, id 1 enabled gives 31*1+1=32.
        int result = (int)(id ^ (id >>> 32));
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
