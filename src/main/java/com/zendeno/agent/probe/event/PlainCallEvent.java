package com.zendeno.agent.probe.event;

/**
 * Call event read back from a stream.
 */
public class PlainCallEvent extends PrimaryProbeEvent
{

    /**
     * Only passes the event type up; it adds no secondary events.
     */
    public PlainCallEvent(int eventType)
    {
        super(eventType);
    }
}
