/*
 * Reads method entries into an id-keyed map and a pending list, and derives an execution site
 * descriptor for each entry where possible. applyStringTable later resolves the owners of pending
 * entries against a loader's class data. getActiveObjects returns the override map when one is
 * set, otherwise the map that read fills. Writing is not supported.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ExecutionSiteDescriptor;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectStore implements SnapshotSerializable, ObjectIndexes {
    private Map<Long, MethodEntry> objects;
    /**
     * When non-null this map replaces objects as the active map; setting it back to null restores
     * objects.
     */
    private Map<Long, MethodEntry> overrideObjects;
    /**
     * Entries read since the last applyStringTable call, which empties this list.
     */
    private List<MethodEntry> objectList = new ArrayList<MethodEntry>();
    private Map<Long, ExecutionSiteDescriptor> records = new HashMap<Long, ExecutionSiteDescriptor>();

    @Override
    public Map<Long, MethodEntry> getObjects2() {
        return objects;
    }

    @Override
    public Map<Long, ExecutionSiteDescriptor> getRecords() {
        return records;
    }

    @Override
    public Map<Long, MethodEntry> getActiveObjects() {
        return overrideObjects != null ? overrideObjects : objects;
    }

    public ObjectStore() {
        objects = new HashMap<Long, MethodEntry>();
    }

    public void setOverrideObjects(Map<Long, MethodEntry> map) {
        overrideObjects = map;
    }


    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        // Entries are byte-prefixed, and any value other than 1 ends the list. A repeated id
        // replaces the map entry, but both copies stay in objectList.
        while (reader.readByte() == 1) {
            MethodEntry entry = new MethodEntry();
            entry.read(reader, agentVersion);

            Long id = entry.getId();

            objects.put(id, entry);

            ExecutionSiteDescriptor descriptor = ExecutionSiteDescriptor.fromMethod(entry);
            // Entries for which fromMethod returns null get no record.
            if (descriptor != null) {
                records.put(id, descriptor);
            }

            objectList.add(entry);
        }
    }

    @Override
    public void write(ProfilingDataOutput output, int agentVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * With no live ids, only the pending entries are resolved. Otherwise every entry in the map is
     * resolved and the loader's live id collection is cleared. In both cases the pending list is
     * emptied, so this must follow read.
     */
    public void applyStringTable(ObjectLoader objectLoader) {
        ObjectLookup<ClassData> strings = objectLoader.getObjects();
        Collection liveIds = objectLoader.getLiveIds();

        if (liveIds.size() == 0) {
            for (MethodEntry method : objectList) {
                method.resolveOwner(strings);
            }
        } else {
            for (MethodEntry method : objects.values()) {
                method.resolveOwner(strings);
            }
            liveIds.clear();
        }

        objectList.clear();
    }
}
