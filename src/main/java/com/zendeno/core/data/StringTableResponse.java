/*
 * Reads a table that maps long ids to names from the agent stream.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StringTableResponse extends ProfilingData {
    private Map<Long, String> names = new HashMap();

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        while (dataReader.readBoolean()) {
            // Entries arrive as true, a long id and a UTF name, until a false flag ends them. A
            // repeated id keeps the later name.
            this.names.put(Long.valueOf(dataReader.readLong()), dataReader.readUTF());
        }
    }

    public Map<Long, String> getNames() {
        return this.names;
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
