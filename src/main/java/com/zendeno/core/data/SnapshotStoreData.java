package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.series.Snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The SAVE_SNAPSHOT answer: the path of the snapshot file the agent wrote, which is moved into the
 * target directory as a heap dump the agent wrote to a local file is (HeapDumpTransfer), followed by
 * the same snapshot data a load answers with. The heap file of the session, if any, belongs to the
 * saved snapshot.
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
        // The inner answer has no load task, so its file stays null.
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
        File written = new File(in.readUTF());
        // Only the file name of the written path is kept. For example, "/tmp/x/s.zsnap" becomes
        // directory/s.zsnap.
        snapshotFile = new File(directory, written.getName());
        // The move replaces an existing file of the same name. It happens before the snapshot data
        // is read, so a failed move throws and the rest of the answer is left unread.
        Files.move(written.toPath(), snapshotFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The rest of the stream is read the same way a GET_LOAD_DATA answer is.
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
