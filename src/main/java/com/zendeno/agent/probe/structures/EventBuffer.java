/*
 * Holds probe events in an ArrayList that grows without limit and hands them out through an
 * EntryIterator that refuses removal. createEmpty returns a new buffer of the same kind, and
 * HotspotCollection overrides it to return its own type.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Unbounded base list. setCapacity does nothing here. EventCollection overrides add, size and
 * iteration to enforce its limit.
 */
public class EventBuffer implements Iterable<BaseProbeEvent> {

    private ArrayList<BaseProbeEvent> entries = new ArrayList<>();

    public void add(BaseProbeEvent entry) {
        entries.add(entry);
    }

    @Override
    public Iterator<BaseProbeEvent> iterator() {
        // Wrapped so that callers get nextEntry typed as BaseProbeEvent and a remove that throws
        // instead of changing the list.
        return new EntryIterator(entries.iterator());
    }

    public int size() {
        return entries.size();
    }

    public void setCapacity(int limit) {
    }

    public EventBuffer createEmpty() {
        return new EventBuffer();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Raw Iterator: next returns Object by delegating to nextEntry, so typed callers use
     * nextEntry.
     */
    public static class EntryIterator implements Iterator {

        private Iterator<BaseProbeEvent> delegate;

        protected EntryIterator(Iterator<BaseProbeEvent> delegate) {
            this.delegate = delegate;
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public BaseProbeEvent nextEntry() {
            return delegate.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            return nextEntry();
        }
    }
}
