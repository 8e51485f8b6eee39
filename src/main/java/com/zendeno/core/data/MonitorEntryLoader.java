/*
 * Reads a flag-prefixed stream of monitor entries into a list. It caps how many entries are kept
 * but still consumes the rest. Subclasses share the same read logic through readList. The loader
 * reports itself as chunked but neither compound nor streamable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.MonitorEntry;
import com.zendeno.core.util.collections.lists.LongList;
import com.zendeno.core.util.collections.longs.LongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorEntryLoader extends ProfilingData {

    protected ArrayList<MonitorEntry> items;

    /**
     * Scratch list and lookup passed to each entry's readFromStream. They live as long as the
     * loader, so any state they hold carries across entries and across calls to read.
     */
    private LongList interner = new LongArrayList();
    private Map<LongList, LongList> interned = new HashMap<>();

    /**
     * Cap on the number of kept entries, read once from a system property, with a default of
     * 500000.
     */
    private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    public ArrayList<MonitorEntry> getItems() {
        return items;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        items = new ArrayList<>();

        readList(reader, items);
    }

    protected final void readList(DataReader reader, List<MonitorEntry> items) throws IOException {
        while (reader.readBoolean()) {
            MonitorEntry entry = new MonitorEntry();
            entry.readFromStream(reader, interner, interned);
            // Entries past the cap are still read, so the stream stays aligned, and are then
            // dropped. The cap counts only the list passed in.
            if (items.size() < maxEntries) {
                items.add(entry);
            }
        }
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isChunked() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }
}
