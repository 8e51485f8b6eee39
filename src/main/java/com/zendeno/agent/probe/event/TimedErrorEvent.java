/*
 * Subclass of ErrorEvent that only forwards the event type upward.
 */
package com.zendeno.agent.probe.event;

/**
 * Timed error event.
 */
public class TimedErrorEvent extends ErrorEvent
{

    public TimedErrorEvent(int eventType)
    {
        super(eventType);
    }
}
