/*
 * Passes the event type to PrimaryProbeEvent and adds no state.
 */
package com.zendeno.agent.probe.event;

/**
 * Span event.
 */
public class SpanEvent extends PrimaryProbeEvent
{

    public SpanEvent(int eventType)
    {
        super(eventType);
    }
}
