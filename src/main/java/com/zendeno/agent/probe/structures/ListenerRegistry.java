/*
 * Maps keys to listeners, storing a single Listener directly and switching to a Listener array
 * once a second one is added under the same key. Removing a listener nulls its array slot, and
 * later adds reuse such slots before growing the array by one. depth counts register calls minus
 * unregister calls, and the dispatch methods of the nested registries deliver only while it is
 * positive. The nested registries differ in how the key is found: the payload description, the
 * control object's descriptor string, or the control object's id as an Integer.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ListenerRegistry {

    /**
     * Each value is either one Listener or a Listener array that may contain null slots.
     */
    protected ConcurrentHashMap<Object, Object> listeners = new ConcurrentHashMap<>();

    /**
     * Counts calls, not keys: registering under five keys raises it by one.
     */
    private int depth = 0;

    protected void addListener(Object key, Listener listener) {
        Object l = listeners.get(key);
        if (l == null) {
            listeners.put(key, listener);
        } else if (l instanceof Listener) {
            // Adding the same listener twice stores it twice.
            listeners.put(key, new Listener[]{(Listener) l, listener});
        } else if (l instanceof Listener[]) {
            Listener[] array = (Listener[]) l;
            // Arrays are changed in place, so a dispatch reading the map sees the new slot without
            // a new put.
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == null) {
                    array[i] = listener;
                    return;
                }
            }
            Listener[] grown = new Listener[array.length + 1];
            System.arraycopy(array, 0, grown, 0, array.length);
            grown[grown.length - 1] = listener;
            listeners.put(key, grown);
        }
    }

    protected void removeListener(Object key, Listener listener) {
        Object l = listeners.get(key);
        // Matching is by identity; only a sole listener removes the key, while an array keeps its
        // length even when every slot is null.
        if (l == listener) {
            listeners.remove(key);
        } else if (l instanceof Listener[]) {
            Listener[] array = (Listener[]) l;
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == listener) {
                    array[i] = null;
                }
            }
        }
    }


    /**
     * Registers the listener under each of the given keys.
     */
    public void register(String[] control, Listener listener) {
        ++depth;
        for (String c : control) {
            ListenerRegistry.this.addListener(c, listener);
        }
    }

    public void unregister(String[] control, Listener listener) {
        --depth;
        for (String c : control) {
            ListenerRegistry.this.removeListener(c, listener);
        }
    }

    public boolean isActive() {
        return depth > 0;
    }

    /**
     * Drops every key and resets depth, so dispatch stops until the next register.
     */
    public void clear() {
        depth = 0;
        listeners.clear();
    }

    public static class PayloadListenerRegistry extends ListenerRegistry {

        public void dispatch(BasePayloadInfo payload) {
            if (isActive()) {
                // Listeners are looked up by the payload's description, so they must be registered
                // under that exact string.
                Object l = listeners.get(payload.getDescription());
                if (l != null) {
                    if (l instanceof Listener) {
                        ((Listener) l).onPayload(payload);
                    } else {
                        Listener[] array = (Listener[]) l;
                        for (Listener listener : array) {
                            if (listener != null) {
                                listener.onPayload(payload);
                            }
                        }
                    }
                }
            }
        }
    }

    public static class ControlObjectListenerRegistry extends ListenerRegistry {

        public void dispatch(ControlObject controlObject, int state, BaseProbeEvent event) {
            if (isActive()) {
                Object key = keyOf(controlObject);
                // A control object without a descriptor has no key and reaches no listener.
                Object l = key != null ? listeners.get(key) : null;
                if (l != null) {
                    if (l instanceof Listener) {
                        ((Listener) l).onEvent(state, event);
                    } else {
                        Listener[] array = (Listener[]) l;
                        for (Listener listener : array) {
                            if (listener != null) {
                                listener.onEvent(state, event);
                            }
                        }
                    }
                }
            }
        }

        protected Object keyOf(ControlObject controlObject) {
            return controlObject.getDescriptor() != null ? controlObject.getDescriptor().toString() : null;
        }
    }

    public static class IntKeyListenerRegistry extends ControlObjectListenerRegistry {

        @Override
        protected void addListener(Object key, Listener listener) {
            // Keys must be decimal integer strings; for example "42" is stored as Integer 42, and
            // a non-numeric key makes Integer.valueOf throw.
            super.addListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected void removeListener(Object key, Listener listener) {
            super.removeListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected Object keyOf(ControlObject controlObject) {
            // The id is boxed to an Integer, so map equality matches the keys stored by
            // addListener.
            return controlObject.getId();
        }
    }
}
