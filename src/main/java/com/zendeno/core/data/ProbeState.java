/*
 * Snapshot of probe and recording state. After the superclass fields, read decodes in a fixed
 * order: a VmState id, fourteen booleans, an optional map of per-probe recordings, a
 * boolean-continued list of marker longs, and the start and end times. Before read, state is
 * UNKNOWN, enabled is true and every other flag is false.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.session.VmState;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeState extends ProfilingData {
    private VmState state;

    private boolean recording = false;
    private boolean eventRecording = false;
    private boolean wasRecording = false;
    private boolean enabled = true;
    private boolean paused = false;
    private boolean sampling = false;
    private boolean tracing = false;
    private boolean profiling = false;
    private boolean allocationTracking = false;
    private boolean threadTracking = false;
    private boolean exceptionTracking = false;
    private boolean classTracking = false;
    private boolean wasEventRecording = false;
    private boolean hotspotTracking = false;
    private long startTime;
    private long endTime;

    private List<Long> markers = new ArrayList<Long>();

    /**
     * Keyed by probe id; a repeated id in the stream replaces the earlier recording.
     */
    private Map<String, ProbeRecording> probeRecordings = new HashMap<String, ProbeRecording>();

    public ProbeState() {
        state = VmState.UNKNOWN;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        super.read(dataReader, version);
        // The stream order differs from the field declaration order (for example,
        // wasEventRecording comes fourth and threadTracking before allocationTracking), so the
        // sequence must match the writer exactly, not this list of fields.
        state = VmState.fromId(dataReader.readInt());
        recording = dataReader.readBoolean();
        eventRecording = dataReader.readBoolean();
        wasRecording = dataReader.readBoolean();
        wasEventRecording = dataReader.readBoolean();
        enabled = dataReader.readBoolean();
        threadTracking = dataReader.readBoolean();
        exceptionTracking = dataReader.readBoolean();
        classTracking = dataReader.readBoolean();
        allocationTracking = dataReader.readBoolean();
        paused = dataReader.readBoolean();
        sampling = dataReader.readBoolean();
        tracing = dataReader.readBoolean();
        hotspotTracking = dataReader.readBoolean();
        profiling = dataReader.readBoolean();
        // A leading boolean says whether the recordings map is present; when it is false the map
        // is left as it was.
        if (dataReader.readBoolean()) {
            readProbeRecordings(dataReader);
        }
        // Each true flag is followed by one long marker value.
        while (dataReader.readBoolean()) {
            markers.add(dataReader.readLongValue());
        }
        this.startTime = dataReader.readLong();
        this.endTime = dataReader.readLong();
    }

    private void readProbeRecordings(DataReader input) throws IOException {
        while (input.readBoolean()) {
            String probeId = input.readUTF();
            Map<String, ProbeRecording> recordings = this.probeRecordings;

            // The stream constructor reads only four flags, so sequence and maxCount stay 0 for
            // decoded recordings.
            ProbeRecording recording = new ProbeRecording(input);
            recordings.put(probeId, recording);
        }
    }

    public Map<String, ProbeRecording> getProbeRecordings() {
        return probeRecordings;
    }

    public long getStartTime() {
        return startTime;
    }

    public VmState getState() {
        return state;
    }

    public boolean isWasRecording() {
        return wasRecording;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEventRecording() {
        return eventRecording;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAllocationTracking() {
        return allocationTracking;
    }

    public boolean isThreadTracking() {
        return threadTracking;
    }

    public boolean isExceptionTracking() {
        return exceptionTracking;
    }

    public boolean isClassTracking() {
        return classTracking;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSampling() {
        return sampling;
    }

    public boolean isTracing() {
        return tracing;
    }

    public boolean isProfiling() {
        return profiling;
    }

    public boolean isHotspotTracking() {
        return hotspotTracking;
    }

    public List<Long> getMarkers() {
        return markers;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    public boolean isWasEventRecording() {
        return wasEventRecording;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Per-probe recording flags. The public constructor sets recording, eventRecording and
     * maxCount and leaves both was-flags false; the stream constructor reads all four flags.
     * sequence is only ever set through its setter.
     */
    public static class ProbeRecording {
        private boolean recording;
        private boolean wasRecording;
        private boolean eventRecording;
        private boolean wasEventRecording;
        private int sequence;
        private int maxCount;

        public ProbeRecording(boolean recording, boolean eventRecording, int maxCount) {
            this.recording = recording;
            this.eventRecording = eventRecording;
            this.maxCount = maxCount;
        }

        /**
         * Reads four booleans in the order recording, wasRecording, eventRecording,
         * wasEventRecording.
         */
        private ProbeRecording(DataInput input) throws IOException {
            this.recording = input.readBoolean();
            wasRecording = input.readBoolean();
            eventRecording = input.readBoolean();
            wasEventRecording = input.readBoolean();
        }

        public boolean isRecording() {
            return recording;
        }

        public boolean isWasRecording() {
            return wasRecording;
        }

        public boolean isEventRecording() {
            return eventRecording;
        }

        public boolean isWasEventRecording() {
            return wasEventRecording;
        }

        public int getSequence() {
            return sequence;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        /**
         * Lists only the four flags; sequence and maxCount are left out.
         */
        @Override
        public String toString() {
            return "ProbeRecording{" +
                    "recording=" + recording +
                    ", wasRecording=" + wasRecording +
                    ", eventRecording=" + eventRecording +
                    ", wasEventRecording=" + wasEventRecording +
                    '}';
        }
    }
}
