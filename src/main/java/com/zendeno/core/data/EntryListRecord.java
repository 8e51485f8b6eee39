/*
 * Reads a count-prefixed list of TaggedRef entries after the base message fields, and reports
 * itself as compound and streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.TaggedRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryListRecord extends ProfilingDataMessage
{
    private List<TaggedRef> entries;

    @Override
    public boolean isStreamable()
    {
        return true;
    }

    @Override
    public boolean isCompound()
    {
        return true;
    }

    @Override
    public void readFrom(DataReader dataReader, int version) throws IOException
    {
        super.readFrom(dataReader, version);
        int count = dataReader.readInt();
        // A count of zero or less leaves entries null rather than empty, so callers of
        // getEntries() must check for null; it is also null before readFrom runs.
        if (count > 0)
        {
            entries = new ArrayList<TaggedRef>(count);
            for (int i = 0; i < count; i++)
            {
                TaggedRef taggedRef = new TaggedRef();
                taggedRef.read(dataReader, version);
                entries.add(taggedRef);
            }
        }
    }

    public List<TaggedRef> getEntries()
    {
        return entries;
    }
}
