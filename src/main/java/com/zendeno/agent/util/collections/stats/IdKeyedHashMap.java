/*
 * Maps int ids to values by boxing each id into the key of one HashMap, and every method delegates
 * straight to that map.
 */
package com.zendeno.agent.util.collections.stats;

import java.util.Collection;
import java.util.HashMap;

/**
 * Hash-based IdKeyedMap. The copy constructor copies the entries of another IdKeyedHashMap.
 */
public class IdKeyedHashMap<V> implements IdKeyedMap<V> {
    private final HashMap<Integer, V> map;

    public IdKeyedHashMap() {
        map = new HashMap<Integer, V>();
    }

    /**
     * other must be an IdKeyedHashMap or the cast throws ClassCastException; the entries go into a
     * new HashMap, so later puts on either map don't show in the other, though the values
     * themselves are shared.
     */
    public IdKeyedHashMap(IdKeyedMap<V> other) {
        map = new HashMap<Integer, V>(((IdKeyedHashMap<V>) other).map);
    }

    public V get(int id) {
        return map.get(id);
    }

    public V put(int id, V value) {
        return map.put(id, value);
    }

    public int size() {
        return map.size();
    }

    public Collection<V> values() {
        return map.values();
    }
}
