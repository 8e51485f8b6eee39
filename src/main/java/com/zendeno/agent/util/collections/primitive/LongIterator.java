package com.zendeno.agent.util.collections.primitive;

/**
 * Iterates over long values without boxing.
 */
public interface LongIterator {

    boolean hasNext();

    /**
     * Call only after hasNext returned true.
     */
    long next();
}
