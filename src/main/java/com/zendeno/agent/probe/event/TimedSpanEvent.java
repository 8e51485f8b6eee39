/*
 * Subclass of SpanEvent that only forwards the event type upward.
 */
package com.zendeno.agent.probe.event;

/**
 * Timed span event.
 */
public class TimedSpanEvent extends SpanEvent
{

    public TimedSpanEvent(int eventType)
    {
        super(eventType);
    }
}
