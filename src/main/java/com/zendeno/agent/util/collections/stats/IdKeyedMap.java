package com.zendeno.agent.util.collections.stats;

import java.util.Collection;

/**
 * A map from int ids to values.
 */
public interface IdKeyedMap<V> {

    /**
     * Returns null when the id has no value.
     */
    V get(int id);

    /**
     * Returns the previous value of the id, or null.
     */
    V put(int id, V value);

    /**
     * Counts each id once, however often a value was put for it.
     */
    int size();

    Collection<V> values();
}
