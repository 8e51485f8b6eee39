/*
 * Read-only list of method entries decoded from a boolean-continued sequence. After each entry a
 * flag says whether a ClassData follows, and that ClassData becomes the entry's owner; write
 * always throws UnsupportedOperationException.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.MethodEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventListData implements SnapshotSerializable {
    private List<MethodEntry> items = new ArrayList<MethodEntry>();

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        // Clearing first makes a repeated read replace the list rather than append to it.
        items.clear();
        while (dataReader.readBoolean()) {
            MethodEntry entry = new MethodEntry();
            entry.read(dataReader, version);
            // The entry is added before its owner is read; the list holds the same object, so the
            // later setOwner is still visible through it.
            items.add(entry);
            if (dataReader.readBoolean()) {
                ClassData classData = new ClassData();
                classData.read(dataReader, version);
                entry.setOwner(classData);
            }
        }
    }

    public List<MethodEntry> getItems() {
        return items;
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
