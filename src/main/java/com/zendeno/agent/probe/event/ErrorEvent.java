/*
 * Passes the event type straight to PrimaryProbeEvent and adds nothing.
 */
package com.zendeno.agent.probe.event;

/**
 * Error event.
 */
public class ErrorEvent extends PrimaryProbeEvent
{

    public ErrorEvent(int eventType)
    {
        super(eventType);
    }
}
