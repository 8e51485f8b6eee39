package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeName;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * A payload merged over call trees, with the start time of the recording it belongs to. A negative
 * call tree id marks an inverted payload.
 */
public class MergedPayload extends PayloadEntry {

    private long startTime;

    public MergedPayload(BasePayloadInfo source) {
        super(source);
        // The start time is only taken over from another MergedPayload; otherwise it stays 0.
        if (source instanceof MergedPayload) {
            startTime = ((MergedPayload) source).startTime;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isInverted() {
        return getCallTreeId() < 0;
    }

    /**
     * Writes descriptor id, count and the time for timeIndex, as the front end reads a payload
     * hotspot (Hotspot.readFull); the descriptor is added to the set so the caller can send it
     * afterwards.
     */
    public void write(DataOutputStream out, int timeIndex, Set<ProbeName> descriptors) throws IOException {
        ProbeName descriptor = getZendeNoDescriptor();
        // Only the id is written here, so the caller must send the names collected in the set.
        descriptors.add(descriptor);
        out.writeInt(descriptor.getId());
        out.writeInt(getCount());
        out.writeLong(getTime(timeIndex));
        writeSecondary(out, timeIndex, descriptors);
    }

    /**
     * Plain merged payloads have no secondary payloads; the list is empty.
     */
    protected void writeSecondary(DataOutputStream out, int timeIndex, Set<ProbeName> descriptors) throws IOException {
        // Only the list terminator is written, so readers see an empty list.
        out.writeBoolean(false);
    }
}
