package com.zendeno.core.protocol.session;

import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.session.SessionFactory;

import java.io.File;
import java.io.IOException;

/**
 * A connection to a saved snapshot: the snapshot is loaded as if its agent were running.
 */
public class SnapshotSession extends SessionBase {

    public SnapshotSession(File snapshotFile, File agentLibraryDirectory) throws IOException {
        // No name mapping is applied, so names show as the snapshot stores them.
        agent = SessionFactory.createSession(this, false, snapshotFile, 31, new Snapshot(null, null),
                agentLibraryDirectory, null, false, MappingType.NONE, null);
        // A null agent means the file is not a snapshot. The error is thrown before any connect is
        // tried.
        if (agent == null) {
            throw new IOException("not a snapshot file: " + snapshotFile);
        }
        connectAndWait();
    }
}
