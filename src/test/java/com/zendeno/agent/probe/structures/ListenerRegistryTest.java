/*
 * Checks that ListenerRegistry's control object registry, dispatching for a ControlObject with
 * nothing set on it, reaches no listener. The one listener is registered under a JDBC URL key and
 * counts the events it gets.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ListenerRegistryTest {

    @Test
    public void dispatchForControlObjectWithoutDescriptorFindsNoListener() {
        ListenerRegistry.ControlObjectListenerRegistry registry = new ListenerRegistry.ControlObjectListenerRegistry();
        final int[] events = new int[1];
        // Registered under one key; every event it receives bumps the counter.
        registry.register(new String[] {"jdbc:h2:mem:shop"}, new Listener() {
            public void onPayload(BasePayloadInfo payload) {
            }

            public void onEvent(int type, BaseProbeEvent event) {
                events[0]++;
            }
        });

        // A plain ControlObject with type 0 and a null event; the counter must stay at 0.
        registry.dispatch(new ControlObject(), 0, null);
        assertEquals(0, events[0]);
    }
}
