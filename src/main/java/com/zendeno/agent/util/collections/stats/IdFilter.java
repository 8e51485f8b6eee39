package com.zendeno.agent.util.collections.stats;

/**
 * Decides whether an id passes a filter.
 */
public interface IdFilter {

    /**
     * Takes a long, so ids outside the int range can be checked as well.
     */
    boolean contains(long id);
}
