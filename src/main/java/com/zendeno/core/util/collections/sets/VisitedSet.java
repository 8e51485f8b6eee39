package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.IntCollection;

/**
 * An int set used to mark ids already visited.
 */
public interface VisitedSet extends IntCollection {
}
