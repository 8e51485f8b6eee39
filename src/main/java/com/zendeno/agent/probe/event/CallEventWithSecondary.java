/*
 * Adds a settable secondary event array to PrimaryProbeEvent.
 */
package com.zendeno.agent.probe.event;

/**
 * Call event that carries secondary events.
 */
public class CallEventWithSecondary extends PrimaryProbeEvent
{

    private SecondaryProbeEvent[] secondaryEvents;

    public CallEventWithSecondary(int eventType)
    {
        super(eventType);
    }

    @Override
    public SecondaryProbeEvent[] getSecondaryEvents()
    {
        // Null until setSecondaryEvents is called.
        return secondaryEvents;
    }

    @Override
    public BaseProbeEvent setSecondaryEvents(SecondaryProbeEvent[] events)
    {
        // Stores the given array itself, not a copy, and returns this so calls can be chained.
        this.secondaryEvents = events;
        return this;
    }
}
