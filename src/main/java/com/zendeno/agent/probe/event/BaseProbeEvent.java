/*
 * Represents one recorded probe event (descriptor, call-tree id, thread id, start time and
 * duration) and converts it to and from a binary stream. readEvent reads a type byte, lets
 * createEvent pick a concrete subclass, then readFrom fills it. writeTo emits the matching layout:
 * type byte, descriptor id, control-object id, call-tree id, a thread-id block, start, duration,
 * throughput, additional-data slots ended by 0, and a count of secondary events, each written the
 * same way. Throughput, additional data, secondary events and payload type are hooks that do
 * nothing here, so only subclasses that override them keep those values.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.DataSlot;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class BaseProbeEvent implements ProbeEvent, Comparable 
{
    /**
     * Event type codes; writeTo stores the type with writeByte, so a value outside -128..127 would
     * not read back as the same number.
     */
    public static final int TYPE_UNKNOWN    = 0;
    public static final int TYPE_METHOD = 1;
    public static final int TYPE_TIMER  = 2;
    public static final int TYPE_EXCEPTION  = 3;
    public static final int TYPE_SECONDARY    = 10;
    protected int eventType = TYPE_UNKNOWN;

    
    protected BaseProbeEvent()
    {
    }
    
    protected BaseProbeEvent(int eventType)
    {
        this.eventType = eventType;
    }
    
    
    /**
     * Usually a ProbeName; any other object, or null, is written as descriptor id 0 because
     * getProbeDescriptor returns null for it.
     */
    protected Object descriptor;

    /**
     * The sign is a flag: getCallTreeId returns the magnitude and isNegativeCallTree the sign, so
     * -7 reads as id 7 with the flag set.
     */
    protected int callTreeId;

    protected long threadId;

    protected long startTime;

    protected long duration;

    public BaseProbeEvent withDescriptor(ProbeContext2 context, String name)
    {
        // Resolves the name through the context's recorder; the result may be any object, not only
        // a ProbeName.
        descriptor = context.getRecorder().lookupValue(name);

        return this;
    }

    public Object getDescriptor()
    {
        return descriptor;
    }
    
    public int getCallTreeId()
    {
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }
    
    public boolean isNegativeCallTree()
    {
        return callTreeId < 0;
    }
    
    public void setCallTreeId (int callTreeId) 
    {
        this.callTreeId = callTreeId;
    }

    
    public long getThreadId()
    {
        return threadId;
    }

    public void setThreadId(long threadId)
    {
        this.threadId = threadId;
    }


    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getDuration()
    {
        return duration;
    }
    
    public void setDuration(long duration)
    {
        this.duration = duration;
    }
    

    /**
     * The default hooks below discard their input and report nothing; readFrom passes decoded
     * throughput, additional data and secondary events through them, so a subclass must override
     * both getter and setter to keep a value.
     */
    public Object[] getAdditionalData()
    {
        return null;
    }
    
    public ProbeEvent additionalData (Object[] additionalData) 
    {
        return this;
    }

    public int getThroughput()
    {
        return 0;
    }
    
    public BaseProbeEvent withThroughput(int throughput)
    {
        return this;
    }
    
    
    public int getEventType() 
    {
        return eventType;
    }
    
    public void setPayloadType(int payloadType) 
    {
        // do nothing
    }
    
    
    public SecondaryProbeEvent[] getSecondaryEvents()
    {
        return null;
    }
    
    public BaseProbeEvent setSecondaryEvents(SecondaryProbeEvent[] events) 
    {
        return this;
    }

    
    /**
     * Reads the fields in the order writeTo writes them after the type byte, which the caller has
     * already consumed.
     */
    protected void readFrom(DataInput in, LongLongMap snapshotId2Thread, ProbeNameByKey probeNames, EventSchema schema, int version) throws IOException
    {
        // preserve eventType
        descriptor = probeNames.getProbeName(in.readInt());
        // This is the int that writeTo fills from getControlObjectId.
        setPayloadType(in.readInt());
        callTreeId = in.readInt();

        // Length byte of the thread id: 4 reads an int and 8 reads a long; any other value reads
        // nothing and leaves threadId unchanged.
        byte tidType = in.readByte();
        if (tidType == 4)
            threadId = in.readInt();
        else if (tidType == 8)
            threadId = in.readLong();
        // When a map is given, the stored id is translated through it before use.
        if (snapshotId2Thread != null)
            threadId = snapshotId2Thread.get(threadId);

        startTime = in.readLong();
        duration = in.readLong();
        withThroughput(in.readInt());
        // The schema's additional-data count sizes the decoded array.
        Object[] additionalData = readAdditionalData (in, schema.getAdditionalDataCount());
        additionalData(additionalData);
        
        // Only streams of version 32 or later carry the secondary-event count; older streams end
        // after the additional data.
        if (version >= 32) 
        {
            int secondaryLength = in.readInt();
            // A count of 0 leaves the secondary events unset.
            if (secondaryLength > 0) 
            {
                SecondaryProbeEvent[] secondary = new SecondaryProbeEvent[secondaryLength];
                for (int i = 0; i < secondary.length; i++) 
                {
                    // Each secondary event reads its own type byte and then recurses into
                    // readFrom, so it also consumes its own secondary count.
                    secondary[i] = new SecondaryProbeEvent(in, snapshotId2Thread, probeNames, schema, version);
                }
                setSecondaryEvents(secondary);
            }
        }
    }
    
    /**
     * Deserialization entry point: the leading byte, read as a signed value, is the type; the
     * event is built compound when the schema has secondary data and always with isTimer false.
     */
    public static BaseProbeEvent readEvent (DataInput in, LongLongMap snapshotId2Thread, ProbeNameByKey probeNames, EventSchema schema, int version) throws IOException
    {
        int eventType = in.readByte();
        BaseProbeEvent event = createEvent(eventType, schema.hasSecondary(), schema.getKind(), false);
        event.readFrom(in, snapshotId2Thread, probeNames, schema, version);
        return event;
    }
    
    /**
     * CALL events may be compound; SPAN and ERROR throw when compound; PRIMARY gives the plain
     * primary event, and any other kind throws.
     */
    public static BaseProbeEvent createEvent(int eventType, boolean isCompound, EventKind kind, boolean isTimer) 
    {
        if (kind == EventKind.CALL)
        {
            if (isCompound) {
                return isTimer ? new TimedCallEventWithSecondary(eventType) : new CallEventWithSecondary(eventType);
            }
            else {
                // A non-compound timed CALL gets a PrimaryProbeEvent, the same class that PRIMARY
                // yields.
                return isTimer ? new PrimaryProbeEvent(eventType) : new PlainCallEvent(eventType);
            }
        }
        else if (kind == EventKind.SPAN) 
        {
            if (isCompound) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            else {
                return isTimer ? new TimedSpanEvent(eventType) : new SpanEvent(eventType);
            }
        }
        else if (kind == EventKind.ERROR) 
        {
            if (isCompound) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            else {
                return isTimer ? new TimedErrorEvent(eventType) : new ErrorEvent(eventType);
            }
        }
        else if (kind == EventKind.PRIMARY)
        {
            // PRIMARY ignores both isCompound and isTimer.
            return new PrimaryProbeEvent(eventType);
        }
        else 
        {
            throw new IllegalArgumentException ("unknown type " + kind);
        }
    }
    
    public ProbeName getProbeDescriptor() 
    {
        return descriptor instanceof ProbeName ? (ProbeName)descriptor : null;
    }
    
    public void writeTo (DataOutput out, byte[] threadId2Snapshot, MetaDataImpl metaData, Set<ProbeName> disabledProbes) throws IOException
    {
        out.writeByte(eventType);

        // probe method descriptor
        ProbeName viewDescriptor = getProbeDescriptor();
        out.writeInt(viewDescriptor == null ? 0 : viewDescriptor.getId());
        // Adds each descriptor that is not enabled to the caller's set, including descriptors of
        // secondary events through the recursive writes below.
        if (disabledProbes != null && viewDescriptor != null && !viewDescriptor.isEnabled())
        {
            disabledProbes.add(viewDescriptor);
        }

        // readFrom reads this value back through setPayloadType.
        out.writeInt(getControlObjectId());
        // The raw value is written with its sign, unlike getCallTreeId.
        out.writeInt(callTreeId);
        
        // ThreadSnapshot
        if (threadId2Snapshot != null)
        {
            // The returned value is written first as a single byte and is then used as the number
            // of leading buffer bytes to copy; readFrom reads that byte as the length type.
            int length = ProbeHandler.getSnapshotId(threadId2Snapshot, threadId);
            out.write(length);
            out.write(threadId2Snapshot, 0, length);
        }
        else
        {
            // Without a snapshot buffer, the id goes out as a length of 8 followed by a long.
            out.write(8);
            out.writeLong(threadId);
        }

        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(getThroughput()); // throughput
        // Slot definitions come from the metadata; with no metadata, only the 0 end marker is
        // written.
        writeAdditionalData(out, metaData == null ? null : metaData.getAdditionalData(), getAdditionalData());
        
        SecondaryProbeEvent[] secondary = getSecondaryEvents();
        if (secondary == null) 
        {
            // A zero count is written when there are no secondary events, matching what readFrom
            // expects from version 32 on.
            out.writeInt(0);
        }
        else 
        {
            out.writeInt(secondary.length);
            for (SecondaryProbeEvent secondaryItem : secondary) 
            {
                secondaryItem.writeTo(out, threadId2Snapshot, metaData, disabledProbes);
            }
        }
    }
    
    /**
     * Writes one code per slot in slot order, then a 0 end marker, with code 1 marking a skipped
     * slot. Example: slots INT and STRING with data {42} write INT's code and 42, then 1 for
     * STRING because the array has no second element, then 0.
     */
    public static void writeAdditionalData (DataOutput out, List dataSlots, Object[] additionalData) throws IOException 
    {
         if (dataSlots != null && additionalData != null) 
         {
             for (int i = 0; i < dataSlots.size(); )
             {
                // i is advanced here, so i - 1 below is this slot's index.
                DataSlot slot = (DataSlot) dataSlots.get(i++);
                DataType type = slot.getType(); 
                Object objpart = null;
                
                if (additionalData.length > i - 1) {          // may be less elements than data slots!
                    objpart = additionalData[i-1];
                }
                
                if (type == DataType.OBJECT || type == DataType.STRING || type == DataType.INTERNED_STRING) 
                {
                    if (objpart != null) 
                    {
                        out.writeByte(DataSlot.typeCode(type));
                        
                        String text = null;
                        
                        try {
                             // A throwing toString is replaced by placeholder text, so one failing
                             // value does not abort the whole event.
                             text = objpart.toString();
                        }
                        catch (Throwable th) {
                             text = "[exception in toString()]";
                        }
                        
                        // Cuts the text to maximumDescriptionSize characters before writeUTF,
                        // which fails if the encoded form exceeds 65535 bytes.
                        if (text != null && text.length() > ProbeName.maximumDescriptionSize) 
                        {
                             text = text.substring(0, ProbeName.maximumDescriptionSize);
                        }
                        
                        if (text != null) {
                             out.writeUTF(text);
                        }
                    }
                    else 
                    {
                       out.writeByte(1);  // skipped object value
                    }
                }
                else if (type == DataType.BOOLEAN && objpart instanceof Boolean) {
                    out.writeByte(DataSlot.typeCode(type));
                    out.writeBoolean(((Boolean) objpart).booleanValue());
                }
                else if (type == DataType.INT && objpart instanceof Integer) {
                    out.writeByte(DataSlot.typeCode(type));
                    out.writeInt(((Integer) objpart).intValue());
                }
                else if (type == DataType.LONG && objpart instanceof Long) {
                    out.writeByte(DataSlot.typeCode(type));
                    out.writeLong(((Long) objpart).longValue());
                }
                else if (type == DataType.FLOAT && objpart instanceof Float) {
                    out.writeByte(DataSlot.typeCode(type));
                    out.writeFloat(((Float) objpart).floatValue());
                }
                else if (type == DataType.DOUBLE && objpart instanceof Double) {
                    out.writeByte(DataSlot.typeCode(type));
                    out.writeDouble(((Double) objpart).doubleValue());
                }
                else 
                {
                    out.writeByte(1);
                }
             }
         }
         
         // end of slots
         out.writeByte(0);
    }
    
    /**
     * Returns null when the stream holds no slots. Codes 2 to 4 are strings and 4 is interned; 5
     * to 9 are boolean, int, long, float and double; 1 and any unknown code leave the slot null.
     */
    public static Object[] readAdditionalData (DataInput in, int additionalDataCount) throws IOException 
    {
        Object[] additionalData = null;
        int code = in.readByte();
        
        // i advances on every code, including skips, so each value lands at its slot's index; the
        // schema count must be at least the number of codes in the stream.
        for (int i = 0; code != 0; i++)
        {
            if (additionalData == null) {
                additionalData = new Object[additionalDataCount];
            }
            switch (code)
            {
                case 2:
                case 3:
                    additionalData[i] = in.readUTF();
                    break;
                case 4:
                    additionalData[i] = in.readUTF().intern();
                    break;
                case 5:
                    additionalData[i] = in.readBoolean();
                    break;
                case 6:
                    additionalData[i] = in.readInt();
                    break;
                case 7:
                    additionalData[i] = in.readLong();
                    break;
                case 8:
                    additionalData[i] = in.readFloat();
                    break;
                case 9:
                    additionalData[i] = in.readDouble();
                    break;
                // Code 1 and unknown codes carry no payload, so nothing more is read for them.
                default:
                    break;
            }
            code = in.readByte();
        }
        
        return additionalData;
    }


    public void setEventType(byte eventType)
    {
        this.eventType = eventType;
    }

    public String toString()
    {
        return "BaseProbeEvent{" +
            "type=" + eventType +
            ", id=" + getControlObjectId() +
            ", descriptor=" + descriptor +
            ", callTreeId=" + callTreeId +
            ", threadId=" + threadId +
            ", startTime=" + startTime +
            ", duration=" + duration +
            ", throughput=" + getThroughput() +
            ", additionalData=" + Arrays.toString(getAdditionalData()) +
            ", secondary=" + Arrays.toString(getSecondaryEvents()) +
            '}';
    }

    /**
     * Orders events by the startTime field in ascending order, using only the sign of the long
     * difference instead of casting it to int. Because it reads the field and not getStartTime, a
     * SecondaryProbeEvent sorts by its payload type.
     */
    public int compareTo(Object o)
    {
        long diff = startTime - ((BaseProbeEvent)o).startTime;
        if (diff > 0)
        {
            return 1;
        }
        else if (diff < 0)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Integer.MAX_VALUE in the raw call-tree id marks the terminal event.
     */
    public boolean isTerminal() 
    {
        return callTreeId == Integer.MAX_VALUE;
    }
}
