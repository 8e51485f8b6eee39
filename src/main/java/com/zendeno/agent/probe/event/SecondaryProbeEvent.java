/*
 * Represents a sub-event attached to a primary event, built either from a payload or from a
 * stream. It reuses the inherited start-time field to hold the payload type, so getStartTime
 * reports 0, while writeTo and readFrom use the field directly and carry the type through
 * serialization.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.agent.util.collections.LongLongMap;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryProbeEvent extends BaseProbeEvent
{
    public SecondaryProbeEvent(int eventType, BasePayloadInfo payload) 
    {
        super(eventType);
        
        // The payload type is kept in startTime; getPayloadType narrows it back to int.
        this.startTime = payload.getType();
        this.callTreeId = payload.getCallTreeId();
        this.threadId = payload.getThreadManagerId();
        this.duration = payload.getTime(4);
        this.descriptor = payload.getDescriptor();
    }

    public SecondaryProbeEvent(DataInput in, LongLongMap snapshotId2Thread, ProbeNameByKey probeNames, EventSchema schema, int version) throws IOException
    {
        // The stream starts with the type byte that writeTo emits before the fields readFrom
        // reads.
        eventType = in.readByte();
        readFrom(in, snapshotId2Thread, probeNames, schema, version);
    }
    
    public int getPayloadType() 
    {
        return (int) startTime;
    }

    /**
     * Returns 0; the start time field holds the payload type.
     */
    public long getStartTime()
    {
        return 0;
    }

    public int getControlObjectId()
    {
        return 0;
    }

    public String toString()
    {
        return "SecondaryEvent{" +
            "payloadType=" + getPayloadType() +
            ", type=" + eventType +
            ", descriptor=" + descriptor +
            ", callTreeId=" + callTreeId +
            ", threadId=" + threadId +
            ", duration=" + duration +
            '}';
    }
}
