/*
 * Reads a flag-prefixed list of thread state statistics after the base data and keeps only the
 * entries that report themselves valid. The loader is both compound and streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ThreadStateStats;

import java.io.IOException;
import java.util.ArrayList;

public class ItemListLoader extends ProfilingData {

    private ArrayList<ThreadStateStats> items = new ArrayList<>();

    public ArrayList<ThreadStateStats> getItems() {
        return items;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        while (reader.readBoolean()) {
            ThreadStateStats item = new ThreadStateStats();
            item.read(reader, agentVersion);
            // Invalid entries are fully consumed from the stream so later reads stay aligned, but
            // they are not kept.
            if (item.isValid()) {
                items.add(item);
            }
        }
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }
}
