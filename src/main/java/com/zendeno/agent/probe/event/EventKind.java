package com.zendeno.agent.probe.event;

/**
 * The kind of the events of a probe; decides which event class is created for it.
 */
public enum EventKind
{
    PRIMARY,
    CALL,
    /**
     * Span and error events have timed subclasses of their event classes as well.
     */
    SPAN,
    ERROR,
    THROUGHPUT
}
