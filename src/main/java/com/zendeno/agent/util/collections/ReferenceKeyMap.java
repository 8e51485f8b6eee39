package com.zendeno.agent.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity. Entries of collected keys are
 * removed on the next access to the map, and the removal listener, if any, is called with their
 * values. A null key is stored under a sentinel that is never collected.
 */
public class ReferenceKeyMap<K, V> extends AbstractMap<K, V> {

    public interface RemovalListener<V> {
        void onRemoved(V value);
    }

    /**
     * Held by a static field, so the entry for a null key is never collected.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * Keys are always KeyReference wrappers. Lookups use wrappers without a queue, so they are
     * never enqueued.
     */
    private final HashMap<KeyReference, V> map = new HashMap<KeyReference, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private RemovalListener<V> removalListener;

    /**
     * Sets the listener for entries removed because their key was collected, and returns this
     * map typed with the listener's value type.
     */
    @SuppressWarnings("unchecked")
    public <W extends V> ReferenceKeyMap<K, W> withRemovalListener(RemovalListener<W> listener) {
        // Replaces any earlier listener. The cast is unchecked, so values already in the map reach
        // the new listener unchecked as well.
        removalListener = (RemovalListener<V>) listener;
        return (ReferenceKeyMap<K, W>) this;
    }

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        return map.get(new KeyReference(key, null));
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return map.containsKey(new KeyReference(key, null));
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        // For a key already present, HashMap keeps the old reference and discards this one. When
        // the key is collected, the discarded one is polled too but removes nothing, since a
        // cleared reference equals only itself.
        return map.put(new KeyReference(key, queue), value);
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        return map.remove(new KeyReference(key, null));
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    /**
     * Returns a copy of the entries whose keys are still reachable.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Set<Map.Entry<K, V>> entrySet() {
        expungeStaleEntries();
        // A snapshot: later changes to the map do not show in it. Removing through its iterator
        // also removes the entry from the map.
        final Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
        for (Map.Entry<KeyReference, V> entry : map.entrySet()) {
            Object key = entry.getKey().get();
            if (key != null) {
                entries.add(new SimpleImmutableEntry<K, V>(key == NULL_KEY ? null : (K) key, entry.getValue()));
            }
        }
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<K, V>> it = entries.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> last;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        last = it.next();
                        return last;
                    }

                    @Override
                    public void remove() {
                        it.remove();
                        // getKey is null for the null-key entry, and remove maps null back to the
                        // sentinel.
                        ReferenceKeyMap.this.remove(last.getKey());
                    }
                };
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    private void expungeStaleEntries() {
        Object reference;
        while ((reference = queue.poll()) != null) {
            // The polled reference is already cleared. It is found by its stored hash and by
            // equality with itself.
            V value = map.remove(reference);
            // The listener runs on the thread that accesses the map, inside that map call. Null
            // values are not reported.
            if (value != null && removalListener != null) {
                removalListener.onRemoved(value);
            }
        }
    }

    private static class KeyReference extends WeakReference<Object> {
        private final int hash;

        KeyReference(Object key, ReferenceQueue<Object> queue) {
            super(key == null ? NULL_KEY : key, queue);
            // Stored once because get returns null after clearing, and a cleared reference must
            // keep its hash to be removed.
            hash = System.identityHashCode(get());
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * A cleared reference only equals itself, so it can still be removed from the map.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof KeyReference)) {
                return false;
            }
            Object key = get();
            // Identity, not equals, so two equal but distinct keys are separate entries.
            return key != null && key == ((KeyReference) o).get();
        }
    }
}
