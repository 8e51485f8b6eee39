package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Notified of the payloads and events recorded for the keys it is registered for in a
 * ListenerRegistry.
 */
public interface Listener {

    void onPayload(BasePayloadInfo payload);

    /**
     * The event type comes as a separate argument next to the event.
     */
    void onEvent(int type, BaseProbeEvent event);
}
