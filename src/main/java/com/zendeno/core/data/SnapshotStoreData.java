package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.series.Snapshot;

import java.io.File;
import java.io.IOException;

/**
 * The SAVE_SNAPSHOT answer: the name of the snapshot file the agent wrote into the target
 * directory, followed by the same snapshot data a load answers with. The heap file of the session,
 * if any, belongs to the saved snapshot.
 */
public class SnapshotStoreData extends ProfilingData {
    private final File directory;
    private final File heapFile;
    private final SnapshotData snapshotData;
    private File snapshotFile;
    private int priority;

    public SnapshotStoreData(AgentConnection connection, File directory, Snapshot snapshot, File heapFile) {
        this.directory = directory;
        this.heapFile = heapFile;
        this.snapshotData = new SnapshotData(snapshot, null, connection);
    }

    public SnapshotData getSnapshotData() {
        return snapshotData;
    }

    public File getSnapshotFile() {
        return snapshotFile;
    }

    public File getHeapFile() {
        return heapFile;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        snapshotFile = new File(directory, in.readUTF());
        snapshotData.read(in, version);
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
