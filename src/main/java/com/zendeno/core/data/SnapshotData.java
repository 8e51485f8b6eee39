package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.comm.SnapshotFileInfo;
import com.zendeno.core.decode.LongMapper;
import com.zendeno.core.series.Snapshot;

import java.io.File;
import java.io.IOException;

/**
 * The GET_LOAD_DATA answer of a snapshot file: the snapshot's format version, the map from the
 * ids stored in the file to the ids of this session, the snapshot model itself, and where the heap
 * dump inside the file lies, if there is one. As a LongMapper it turns stored ids into session ids
 * (decode) and back (encode); ids without an entry stay as they are.
 */
public class SnapshotData extends ProfilingData implements LongMapper {
    private final Snapshot snapshot;
    private final AgentConnection connection;
    private int version;
    /**
     * timeMap maps stored ids to session ids and reverseMap maps them back. readFrom always fills
     * both together, so they stay inverse.
     */
    private final LongLongMap timeMap = new LongLongMap();
    private final LongLongMap reverseMap = new LongLongMap();
    private File dumpFile;
    private long dumpOffset;
    private long dumpSize;
    private boolean heapDumpLoaded;

    public SnapshotData(Snapshot snapshot, SnapshotFileInfo loadTask, AgentConnection connection) {
        this.snapshot = snapshot;
        this.connection = connection;
        // A response without a load task has no file. SnapshotStoreData creates its SnapshotData
        // this way.
        this.file = loadTask == null ? null : loadTask.getFile();
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public int getVersion() {
        return version;
    }

    public LongLongMap getTimeMap() {
        return timeMap;
    }

    public File getDumpFile() {
        return dumpFile;
    }

    public long getDumpOffset() {
        return dumpOffset;
    }

    public long getDumpSize() {
        return dumpSize;
    }

    public boolean isHeapDumpLoaded() {
        return heapDumpLoaded;
    }

    /**
     * Marks an answer as failed after construction and records the snapshot file the error
     * concerns.
     */
    public void setLoadError(Throwable error, File file) {
        this.error = error;
        this.file = file;
        this.failed = true;
    }

    @Override
    public long encode(long id) {
        long stored = reverseMap.get(id);
        // A 0 result counts as no entry, so an id mapped to 0 comes back unchanged. With the pair
        // 5 -> 9: encode(9) = 5 and encode(7) = 7.
        return stored == 0 ? id : stored;
    }

    @Override
    public long decode(long id) {
        long mapped = timeMap.get(id);
        // With the pair 5 -> 9: decode(5) = 9 and decode(7) = 7.
        return mapped == 0 ? id : mapped;
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        // The snapshot is read with the format version stored in the file, not the version passed
        // in.
        this.version = in.readInt();
        int count = in.readInt();
        // A count of 0 or below reads no pairs and leaves both maps empty.
        for (int i = 0; i < count; i++) {
            long stored = in.readLong();
            long mapped = in.readLong();
            timeMap.put(stored, mapped);
            reverseMap.put(mapped, stored);
        }
        // The mapping pairs must come first, because the snapshot is read through timeMap.
        snapshot.readSnapshot(in, this.version, timeMap, connection);
        // The dump block is present only when this flag is true. Otherwise dumpFile stays null,
        // offset and size stay 0, and heapDumpLoaded stays false.
        if (in.readBoolean()) {
            dumpFile = new File(in.readUTF());
            dumpOffset = in.readLong();
            dumpSize = in.readLong();
            heapDumpLoaded = in.readBoolean();
        }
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
