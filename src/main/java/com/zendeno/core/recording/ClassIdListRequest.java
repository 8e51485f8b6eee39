/*
 * Sends a list of class ids for a recording settings object: the settings id, the count, then one
 * UTF string per class id. Each string carries the class id in base 36 behind a C1 prefix. When a
 * nonzero root id was given, it uses an R1 prefix and adds the root id, also in base 36.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.util.collections.lists.IntList;

import java.io.IOException;

/**
 * A class ID list request.
 */
public class ClassIdListRequest implements SnapshotSerializable
{
    private RecordingSettings owner;
    private IntList classIds;
    private final long rootId;

    public ClassIdListRequest(RecordingSettings owner, IntList classIds)
    {
        // A root id of 0 means no root, which selects the C1 form in write.
        this(owner, classIds, 0);
    }

    public ClassIdListRequest(RecordingSettings owner, IntList classIds, long rootId) {
        this.owner = owner;
        this.classIds = classIds;
        this.rootId = rootId;
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        d.writeInt(owner.getId());
        d.writeInt(classIds.size());
        // ids are sent in base 36, with the root id appended when one is set
        for (int i = 0; i < classIds.size(); i++) {
            if (rootId == 0) {
                // For example, class id 100 is sent as C1:2s: because 100 is 2*36+28.
                d.writeUTF("C1:" + Integer.toString(classIds.get(i), 36) + ":");
            } else {
                // For example, class id 100 with root id 36 is sent as R1:2s:10:.
                d.writeUTF("R1:" + Integer.toString(classIds.get(i), 36) + ":" + Long.toString(rootId, 36) + ":");
            }
        }
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
