/*
 * Keeps the set of call-tree ids added so far; add returns true only for an id not yet in the set,
 * and clear forgets them all.
 */
package com.zendeno.agent.util.collections.stats;

import java.util.HashSet;

/**
 * Hash-based CallTreeStore.
 */
public class ProbeCallTreeStore implements CallTreeStore {
    private final HashSet<Integer> ids = new HashSet<Integer>();

    public boolean add(int callTreeId) {
        return ids.add(callTreeId);
    }

    public void clear() {
        ids.clear();
    }
}
