package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ObjectPayload;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * Timed call event with links to neighbouring events and an optional control object.
 */
public class PrimaryProbeEvent extends BaseProbeEvent 
{
    public PrimaryProbeEvent previous;

    public PrimaryProbeEvent next;
    
    private ControlObject controlObject;
    
    
    public PrimaryProbeEvent()
    {
    }

        
    /**
     * Fills the probe event with data to record a single value.
     *
     * @param value the value to be recorded
     * @return the prepared ProbeEvent
     */
    public ProbeEvent recordValue(ProbeContext2 ctx, Object value)
    {
        // Single values are points in time, so the duration is forced to 0 after filling.
        fillFrom(ProbeHandler.fillTimingAndId(ctx, new ObjectPayload(value, null, 0)));
        duration = 0;

        return this;
    }

    
    /**
     * Fills the probe event with data to record a single value.
     *
     * @param value the value to be recorded
     * @return the prepared ProbeEvent
     */
    public PrimaryProbeEvent recordString(ProbeContext2 ctx, String value)
    {
        fillFrom(ProbeHandler.fillTimingAndId(ctx, new ObjectPayload(ctx, value, null, 0)));
        duration = 0;

        return this;
    }

    
    public PrimaryProbeEvent fillFrom(BasePayloadInfo info)
    {
        descriptor = info.getDescriptor ();
        callTreeId = info.getCallTreeId();
        threadId = info.getThreadManagerId();
        startTime = info.getTimeStampMicro();
        // The duration comes from getTime(4) of the payload.
        duration = info.getTime(4);
        return this;
    }

    public PrimaryProbeEvent(int eventType)
    {
        super(eventType);
    }

    public ControlObject getControlObject()
    {
        return controlObject;
    }

    public void setControlObject(ControlObject controlObject)
    {
        this.controlObject = controlObject;
    }

    public int getControlObjectId()
    {
        // 0 stands for no control object.
        return controlObject == null ? 0 : controlObject.getId();
    }
}
