/*
 * Reads three flag-prefixed lists in order. The first holds hotspots, cached by method id. The
 * second holds probe descriptions, applied to the connection. The third holds call tree snapshots,
 * each attached to the cached hotspot whose key equals the snapshot's thread id. The cache
 * persists across reads.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.CallTreeSnapshot;
import com.zendeno.core.heap.Hotspot;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;

import java.io.IOException;
import java.util.Collection;

public class ProfileLoader extends ProfilingData {

    private HashIntMap<Hotspot> cache = new HashIntMap<Hotspot>();
    private AgentConnection context;

    public ProfileLoader(AgentConnection context)
    {
        this.context = context;
    }

    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        while (reader.readBoolean()) {
            Hotspot entry = new Hotspot();
            entry.readFull(reader, context);
            // The key is the int value of the method id, so a repeated id replaces the earlier
            // hotspot.
            cache.put(entry.getMethodId().intValue(), entry);
        }

        while (reader.readBoolean()) {
            int id = reader.readInt();
            String name = reader.readUTF();
            context.getProbeName(id).setDescription(name);
        }

        while (reader.readBoolean()) {
            CallTreeSnapshot snapshot = new CallTreeSnapshot();
            snapshot.read(reader, agentVersion);
            // A snapshot whose id finds no cached hotspot is read and dropped. This works only
            // because hotspots are read first.
            Hotspot entry = cache.get(snapshot.getThreadId().intValue());
            if (entry != null) {
                entry.setGroup(snapshot);
            }
        }
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    public Hotspot getEntry(int id) {
        return cache.get(id);
    }

    public Collection<Hotspot> getEntries() {
        return cache.values();
    }
}
