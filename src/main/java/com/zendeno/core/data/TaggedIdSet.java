/*
 * Reads a sequence of long values, followed by an optional text, from the agent stream.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.sets.LongSet;

import java.io.IOException;

public class TaggedIdSet extends ProfilingData {
    private LongSet values = new LongArrayList();
    private String text;

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // Each true flag is followed by one long, and false ends the list. A second flag then says
        // whether a UTF text follows; otherwise text stays null.
        while (dataReader.readBoolean()) {
            this.values.add(dataReader.readLong());
        }
        if (dataReader.readBoolean()) {
            this.text = dataReader.readUTF();
        }
    }

    public String getText() {
        return this.text;
    }

    /**
     * Returns the same collection that readFrom fills, typed as LongIterable.
     */
    public LongIterable getValues() {
        return this.values;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
