package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.session.CommandType;

import java.io.File;
import java.io.IOException;

/**
 * The base of all responses: read from the agent or made by an analysis, and answered to the command
 * with the event id it carries. A failed response holds the error and the file it concerns.
 */
public abstract class ProfilingData implements SnapshotSerializable {
    /**
     * Set only by the Throwable constructor or by subclasses; toString shows it in place of
     * errorMessage when both are present.
     */
    protected Throwable error;
    protected File file;
    protected boolean failed;
    private String errorMessage;
    private CommandType commandType;
    private int eventId;
    private long timeStamp;

    public ProfilingData() {
    }

    /**
     * A response built from an error is always failed. The file stays null until setAnalysisFile
     * or a subclass sets it.
     */
    public ProfilingData(Throwable error) {
        this.error = error;
        this.failed = true;
    }

    public ProfilingData(boolean failed) {
        this.failed = failed;
    }

    /**
     * A message-only failure has no Throwable, so toString falls back to this message.
     */
    public ProfilingData(String errorMessage) {
        this.errorMessage = errorMessage;
        this.failed = true;
    }

    /**
     * Reads the response; subclasses add their fields here or in readFrom.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        // Subclasses override readFrom and writeTo. The base versions read and write nothing, so a
        // response without fields takes no bytes on the stream.
        readFrom(in, version);
    }

    public void readFrom(DataReader in, int version) throws IOException {
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        writeTo(out, version);
    }

    public void writeTo(ProfilingDataOutput out, int version) throws IOException {
    }

    /**
     * Whether the method entries (ObjectStore) follow this response on the stream.
     */
    public abstract boolean isStreamable();

    /**
     * Whether the class data (ObjectLoader) follows this response on the stream.
     */
    public abstract boolean isCompound();

    /**
     * Whether thread snapshots follow this response on the stream.
     */
    public boolean isChunked() {
        // By default no thread snapshots follow, so the reader goes straight on to the next
        // response.
        return false;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setAnalysisFile(File file) {
        this.file = file;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "ProfilingData{commandType=" + commandType + ", eventId=" + eventId + ", failed=" + failed
                + ", error=" + (error != null ? error : errorMessage) + ", file=" + file + "}";
    }
}
