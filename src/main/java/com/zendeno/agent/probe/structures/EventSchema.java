package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.EventKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The part of a probe's meta data that a reader needs to read its events, control objects and
 * payloads back. Written ahead of the recorded data.
 */
public class EventSchema {

    private final boolean secondary;
    private final EventKind kind;
    private final int additionalDataCount;
    private final int additionalControlObjectData;
    private final boolean extendedPayloads;

    /**
     * Reads the five fields in the order write writes them. version is not consulted.
     */
    public EventSchema(DataInput in, int version) throws IOException {
        secondary = in.readBoolean();
        // valueOf throws IllegalArgumentException for a name the EventKind enum does not have.
        kind = EventKind.valueOf(in.readUTF());
        additionalDataCount = in.readInt();
        additionalControlObjectData = in.readInt();
        extendedPayloads = in.readBoolean();
    }

    /**
     * Without meta data the events are plain call events without secondary data.
     */
    public static void write(MetaDataImpl metaData, DataOutput out) throws IOException {
        // Same five fields in the same order as the other branch, so a reader cannot tell that
        // meta data was missing.
        if (metaData == null) {
            out.writeBoolean(false);
            out.writeUTF(EventKind.CALL.name());
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(false);
        } else {
            out.writeBoolean(metaData.isSecondaryPayloads());
            out.writeUTF(metaData.getEventType().name());
            out.writeInt(metaData.getAdditionalData().size());
            out.writeInt(metaData.getAdditionalControlObjectData().size());
            out.writeBoolean(metaData.isSecondaryPayloads());
        }
    }

    public boolean hasSecondary() {
        return secondary;
    }

    public EventKind getKind() {
        return kind;
    }

    public int getAdditionalDataCount() {
        return additionalDataCount;
    }

    public int getAdditionalControlObjectData() {
        return additionalControlObjectData;
    }

    public boolean hasExtendedPayloads() {
        return extendedPayloads;
    }
}
