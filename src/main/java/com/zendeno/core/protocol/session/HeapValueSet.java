/*
 * Presents the class summaries of a heap answer as a set of heap values by wrapping the given set.
 * Its size and iteration follow that set directly.
 */
package com.zendeno.core.protocol.session;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.heap.ClassSummary;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The class summaries of a heap answer seen as the API's heap values, without copying them.
 */
public class HeapValueSet extends AbstractSet<HeapValue> {
    private final Set<ClassSummary> summaries;

    public HeapValueSet(Set<ClassSummary> summaries) {
        this.summaries = summaries;
    }

    @Override
    public Iterator<HeapValue> iterator() {
        final Iterator<ClassSummary> it = summaries.iterator();
        return new Iterator<HeapValue>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public HeapValue next() {
                // Each ClassSummary is returned as a HeapValue with no conversion. Because remove
                // is not overridden, calling it throws UnsupportedOperationException.
                return it.next();
            }
        };
    }

    @Override
    public int size() {
        return summaries.size();
    }
}
