/*
 * Adapts LoadConnection for loading a stored snapshot with no live agent. Opening, closing and the
 * handshake do nothing, and the protocol check always passes. Tracking is off, and isHandledByJava
 * is true for every command. handleCommand intercepts two command types. GET_STATE calls
 * onConnected and yields no data. GET_LOAD_DATA yields a SnapshotData built from the session, the
 * load task and this loader. All other types go to the parent. readIdSize reads the id size from
 * the data source's dump, so a data source must exist by the time it runs.
 */
package com.zendeno.core.comm;

import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.session.JvmtiVersion;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.event.AgentComListener;

import java.io.File;
import java.io.IOException;

public abstract class AbstractSnapshotLoader extends LoadConnection {

    public AbstractSnapshotLoader(
            AgentComListener listener,
            boolean localMode,
            File file,
            int eventId,
            Snapshot series,
            File jvpFile,
            String mainClass,
            boolean openForOverview,
            MappingType mappingType,
            File mappingFile
    ) {
        super(
                listener,
                localMode,
                file,
                eventId,
                series,
                jvpFile,
                mainClass,
                openForOverview,
                mappingType,
                mappingFile
        );
    }

    @Override
    public JvmtiVersion getAgentType() {
        // Reports the latest JVMTI version no matter which snapshot is loaded.
        return JvmtiVersion.latest();
    }

    @Override
    protected void performHandshake() {
    }

    @Override
    protected boolean openConnection() {
        return true;
    }

    @Override
    protected void closeConnection() {
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean isHandledByJava(Command command) {
        return true;
    }

    @Override
    protected boolean checkProtocolVersion() throws IOException {
        return true;
    }

    @Override
    protected void readIdSize() throws IOException {
        // during snapshot loading, the id size is the one of the underlying dump
        idSize = getDataSource().getDumpIdSize();
    }

    @Override
    protected ProfilingData handleCommand(Command command) throws IOException {
        if (command.type == CommandType.GET_STATE) {
            // Returning null here means no ProfilingData comes back for GET_STATE; only the
            // onConnected call has an effect.
            onConnected();
            return null;
        }
        else if (command.type == CommandType.GET_LOAD_DATA) {
            return new SnapshotData(session, loadTask, this);
        }
        else {
            return super.handleCommand(command);
        }
    }
}
