/*
 * Keeps probe events in a doubly linked ring around a sentinel node, oldest at sentinel.next and
 * newest at sentinel.previous. add appends at the newest end and, once count reaches a positive
 * limit, unlinks the oldest event so count stays at the limit; a limit of zero or less never
 * drops. mergeFrom splices another collection's nodes after this one's and trims from the oldest
 * end. The iterator walks from newest to oldest and stops after count events.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EventCollection extends EventBuffer {

    private int count = 0;
    private int limit = 0;
    /**
     * An empty collection is the sentinel linked to itself, so add and the splice in mergeFrom
     * need no empty-list special case.
     */
    private PrimaryProbeEvent sentinel = new PrimaryProbeEvent();

    public EventCollection() {
        this(0);
    }

    public EventCollection(int limit) {
        this.limit = limit;
        sentinel.previous = sentinel.next = sentinel;
    }

    /**
     * Merging only happens when from is not empty and a limit is set. The events of from are
     * appended after the own ones, and the oldest beyond the limit are dropped. Example: limit 10,
     * count 7, from.count 5 gives eleToSkip 2, so count becomes 10.
     */
    public void mergeFrom(EventCollection from) {
        if (from.size() > 0 && limit > 0) {
            int availableToMerge = limit - count;
            int eleToSkip = from.count - availableToMerge;
            if (eleToSkip < 0) {
                eleToSkip = 0;
            }
            // The nodes of from are relinked rather than copied: this collection's newest node is
            // joined to from's oldest, and from's newest becomes the new tail before the sentinel.
            sentinel.previous.next = from.sentinel.next;
            from.sentinel.next.previous = sentinel.previous;
            sentinel.previous = from.sentinel.previous;
            sentinel.previous.next = sentinel;
            for (int i = 0; i < eleToSkip; i++) {
                sentinel.next = sentinel.next.next;
                sentinel.next.previous = sentinel;
            }

            count += from.size() - eleToSkip;
        }
    }

    @Override
    public void add(BaseProbeEvent entry) {
        PrimaryProbeEvent newEvent = (PrimaryProbeEvent) entry;
        newEvent.previous = sentinel.previous;
        newEvent.next = sentinel;
        sentinel.previous.next = newEvent;
        sentinel.previous = newEvent;
        // Example: with limit 3 and count 3, a fourth add links the new event and unlinks
        // sentinel.next, leaving count at 3.
        if (limit <= 0 || count < limit) {
            ++count;
        } else {
            sentinel.next = sentinel.next.next;
            sentinel.next.previous = sentinel;
        }
    }

    /**
     * Only the limit changes; events already held are not trimmed here.
     */
    @Override
    public void setCapacity(int limit) {
        this.limit = limit;
    }

    public EventCollection emptyCopy() {
        return new EventCollection(limit);
    }

    @Override
    public Iterator<BaseProbeEvent> iterator() {
        return new CircularIterator();
    }

    @Override
    public int size() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public EventBuffer createEmpty() {
        return emptyCopy();
    }

    public class CircularIterator extends EntryIterator {

        private PrimaryProbeEvent current;
        private int index;

        private CircularIterator() {
            // Iteration starts at the newest event and moves toward older ones.
            super(null);
            this.current = sentinel.previous;
        }

        @Override
        public boolean hasNext() {
            // The end is found by counting against count, not by reaching the sentinel.
            return index != count;
        }

        @Override
        public BaseProbeEvent nextEntry() {
            if (index == count) {
                throw new NoSuchElementException();
            }
            PrimaryProbeEvent toReturn = current;
            current = current.previous;
            ++index;
            return toReturn;
        }

        @Override
        public Object next() {
            return nextEntry();
        }
    }

}
