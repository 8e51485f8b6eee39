package com.zendeno.agent.probe.event;

/**
 * Timed call event that carries secondary events.
 */
public class TimedCallEventWithSecondary extends CallEventWithSecondary
{

    /**
     * Adds no field; the event type and the secondary events belong to the parent.
     */
    public TimedCallEventWithSecondary(int eventType)
    {
        super(eventType);
    }
}
