/*
 * Adds an origin, secondary events and a deferred flag to a composite payload. The constructor
 * takes the call tree and thread from the origin, and equals also compares the deferred flag.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.event.SecondaryProbeEvent;
import com.zendeno.agent.probe.structures.Origin;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A payload recorded at its origin (call tree and thread), with secondary payloads and secondary events; a deferred
 * payload is recorded after the operation that caused it.
 */
public class ProbePayload extends CompositePayloadInfo {

    private Collection<SecondaryProbeEvent> secondaryEvents;
    private boolean deferred;

    public ProbePayload(ProbeContext2 context, String description, Origin origin) {
        super(context, description);
        // Without an origin, the call tree id and thread id keep their defaults of 0.
        if (origin != null) {
            callTreeId = origin.getCallTreeId();
            threadManagerId = origin.getThreadManagerId();
        }
    }

    /**
     * Unlike mergeSecondaryPayloads, this stores the given entry itself rather than a copy, so the
     * caller must not reuse it. An equal entry, by type and description, absorbs its count and
     * times instead.
     */
    public void addSecondaryPayload(PayloadEntry payload) {
        int index = secondaryPayloads.indexOf(payload);
        if (index >= 0) {
            secondaryPayloads.get(index).merge(payload);
        } else {
            secondaryPayloads.add(payload);
        }
    }

    /**
     * Replaces the list with copies; null gives an empty list, not null.
     */
    public void setSecondaryPayloads(Collection<BasePayloadInfo> payloads) {
        secondaryPayloads = new ArrayList<BasePayloadInfo>();
        if (payloads != null) {
            for (BasePayloadInfo payload : payloads) {
                secondaryPayloads.add(new PayloadEntry(payload));
            }
        }
    }

    /**
     * The list is created on the first event, so getSecondaryEvents returns null until then.
     */
    public void addSecondaryEvent(SecondaryProbeEvent event) {
        if (secondaryEvents == null) {
            secondaryEvents = new ArrayList<SecondaryProbeEvent>();
        }
        secondaryEvents.add(event);
    }

    /**
     * The given collection is copied; null clears the events.
     */
    public void setSecondaryEvents(Collection<SecondaryProbeEvent> events) {
        secondaryEvents = events == null ? null : new ArrayList<SecondaryProbeEvent>(events);
    }

    public Collection<SecondaryProbeEvent> getSecondaryEvents() {
        return secondaryEvents;
    }

    public void clearSecondaryEvents() {
        secondaryEvents = null;
    }

    public void setDeferred() {
        deferred = true;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * A deferred payload is not merged into an immediate one of the same operation.
     */
    public boolean equals(Object o) {
        // Against another ProbePayload the deferred flags must match as well; against any other
        // payload only the inherited type, call tree, thread and description count. hashCode
        // ignores the flag, so equal payloads still hash alike.
        return super.equals(o) && (!(o instanceof ProbePayload) || deferred == ((ProbePayload) o).deferred);
    }
}
