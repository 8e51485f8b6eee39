package com.zendeno.agent.util.collections.stats;

/**
 * A set of call tree ids.
 */
public interface CallTreeStore {

    /**
     * Returns true if the id was not in the set before.
     */
    boolean add(int callTreeId);

    /**
     * Empties the set, so every id counts as new again on the next add.
     */
    void clear();
}
