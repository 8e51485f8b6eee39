package com.util.bean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Implement a set of objects that uses weak references to keep track
 * of the objects it contains. When an object belonging to the set is
 * garbage collected the set automatically removes its reference to the
 * object.
 *
 * Null is a special value supported by this class: it is only counted,
 * not referenced, so it is never gc'd.
 *
 * This set implements all of the optional methods of Collection and Set.
 *
 * This set does not support synchronization. If multiple threads modify
 * this set they will have to be externally synchronized. The same thing goes
 * for access within one thread while another thread modifies the set
 * (since data is gc'd automatically).
 *
 * The iterator returns any nulls first, then the remaining elements from
 * the most recently added to the oldest. Remove operations on the iterator
 * complete in constant time.
 */
public class WeakHashSet<E> extends AbstractSet<E>
implements Serializable, Cloneable {

    /**
     * A weak reference that is also a node in two doubly linked lists: the chain of its bucket
     * (nextInBucket/prevInBucket) and the set-wide insertion list (next/prev), whose newest entry
     * is owner.head.
     */
    private static class Entry<E> extends WeakReference<E> {

        private Entry<E> next;
        private Entry<E> prev;
        private Entry<E> nextInBucket;
        private Entry<E> prevInBucket;
        /**
         * The bucket index is fixed when the entry is made, because the referent may already be
         * gone when the entry is unlinked. The set therefore depends on the table length staying
         * the same while the entry lives.
         */
        private final int hash;

        private WeakHashSet<E> owner;

        Entry(WeakHashSet<E> owner, E value, ReferenceQueue<E> queue,
                      Entry<E> nextInBucket, Entry<E> next) {
                super(value, queue);
                this.owner = owner;

                this.nextInBucket = nextInBucket;
                this.prevInBucket = null;
                if (nextInBucket != null)
                        nextInBucket.prevInBucket = this;
                // The entry goes in front of nextInBucket, so the caller must store it as the new
                // bucket head.
                hash = (value != null) ? owner.hash(value) : 0;

                setNext(next);
        }

        private static <E> Entry<E>[] createTable(int size) {
                return (Entry<E>[]) new Entry[size];
        }

        void setNext(Entry<E> next) {
                this.next = next;
                if (next != null)
                        next.prev = this;
        }

        /**
         * Detaches the entry from both lists in constant time. The owner's head and bucket slot
         * are moved on when this entry was the first one in them.
         */
        void unlink() {
                if (prevInBucket != null)
                        prevInBucket.nextInBucket = nextInBucket;
                if (nextInBucket != null)
                        nextInBucket.prevInBucket = prevInBucket;
                if (next != null)
                        next.prev = prev;
                if (prev != null)
                        prev.next = next;
                else
                        owner.head = next;

                if (owner.table[hash] == this)
                        owner.table[hash] = nextInBucket;

                prevInBucket = null;
                nextInBucket = null;
                next = null;
                prev = null;
        }

        public int hashCode() {
                return hash;
        }

        /**
         * An entry whose referent has been collected equals nothing, so lookups pass over it until
         * it is expunged.
         */
        public boolean equals(Object key) {
                Object thisKey = get();
                if (thisKey == null) return false;
                return thisKey.equals(key);
        }

        /**
         * Copies the live entries of the bucket chain from this entry to the end, in order. The
         * copies are left out of the insertion list, and the caller must relink them.
         */
        public Entry<E> copy(ReferenceQueue<E> queue) {
                Entry<E> rest = (nextInBucket != null) ? nextInBucket.copy(queue) : null;
                E value = get();
                if (value == null)
                        return rest;
                return new Entry<E>(owner, value, queue, rest, null);
        }
    }

        static final long serialVersionUID = 3062376055928236721L;

        /**
         * table, head and queue are transient. readObject rebuilds them from the element array
         * that writeObject stores.
         */
        private transient Entry<E>[] table;
        private transient Entry<E> head;
        /**
         * count includes both the null count and the live entries not yet expunged.
         */
        private int count;
        private float loadFactor;

        private long modCount;

        /**
         * Nulls are only counted and never stored in the table, so each add(null) counts another
         * null.
         */
        private long nullCount;

        private transient ReferenceQueue<E> queue;

        /*
         * Default constructor. Creates a set with default capacity
         * (11 elements) and a load factor of 0.75.
         */
         public WeakHashSet() {
                 this(11, 0.75f);
         }

        /**
         * Constructs a new set containing the elements in the specified
         * collection
         * @param collection a collection whose elements will be used to
         *        populate this set
         */
        public WeakHashSet(Collection<? extends E> collection) {
                this();
                this.addAll(collection);
        }

        /*
         * Construct a new WeakHashSet with specified capacity and
         * default load factor (0.75).
         *
         * @param capacity the initial capacity
         */
         public WeakHashSet(int capacity) {
                 this(capacity, 0.75f);
         }

        /*
         * Create a new WeakHashSet with specified capacity and load factor.
         *
         * @param capacity the initial capacity of the set.
         * @param fLoadFactor the load factor for the capacity.
         */
        public WeakHashSet(int capacity, float fLoadFactor) {
                if (capacity <= 0 || fLoadFactor <= 0) {
                    throw new IllegalArgumentException();
                }

                count = 0;
                modCount = 0;
                loadFactor = fLoadFactor;
                nullCount = 0;
                queue = new ReferenceQueue<E>();
                table = Entry.createTable(capacity);
                head = null;
            }

        /*
         * Adds an element to this set. If this element is already in the
         * set calling add will have no effect and return false.
         */
        public boolean add(E key) {
                // A null key is counted every time it is added, unlike other keys.
                int index;
                Entry entry;

                if (key == null) {
                        ++count;
                        ++nullCount;
                        ++modCount;
                        return true;
                }
                else {
                        // If the element exists, return false.
                        entry = getEntry(key);
                        if (entry != null) return false;
                        ++modCount;
                        ++count;
                        // The table is never resized, so bucket chains grow longer as count goes
                        // past capacity times loadFactor.
                        index = hash(key);
                        table[index] = new Entry<E>(this, key, queue,
                                                        table[index], head);
                        head = table[index];
                }
                return true;
        }

        /*
         * Clears removes all the elements from this WeakHashSet.
         *
         * Note: This will invalidate all iterators created before this
         * operation. If they are ever touched they will throw a
         * ConcurrentModificationException.
         */
        public void clear() {
                for (int i = 0; i < table.length; ++i) {
                    table[i] = null;
                }
                nullCount = 0;
                ++modCount;
                count = 0;
                head = null;
                queue = new ReferenceQueue<E>();
        }

    /**
     * Return a shallow copy of this WeakHashSet instance.
     * The elements themselves are not cloned.
     *
     * @return a shallow copy of this set
     */
    public Object clone() {
        // Starts at capacity 1 only to get a fresh queue, then swaps in a table as long as this
        // one, so the stored bucket indexes stay valid.
        WeakHashSet<E> hm = new WeakHashSet<E>(1, loadFactor);
        hm.count = (int) nullCount;
        hm.nullCount = nullCount;
        Entry[] table = Entry.createTable(this.table.length);
        hm.table = table;

        for (int i = 0; i < table.length; ++i) {
            // Entries whose referents have been collected are left out of the clone.
            if (this.table[i] == null)
                table[i] = null;
            else
                table[i] = (this.table[i] == null) ? null :
                    this.table[i].copy(hm.queue);

            Entry entry = table[i];
            // Each copied entry is pushed onto the clone's insertion list, so the clone iterates
            // in bucket order and not in insertion order.
            for (; entry != null; entry = entry.nextInBucket) {
                // Copied entries belong to the clone, not to this set.
                entry.owner = hm;
                ++hm.count;
                entry.setNext(hm.head);
                hm.head = entry;
            }
        }

        return hm;
    }

        /*
         * Returns true if this set contains the specified element,
         * false otherwise.
         */
        public boolean contains(Object key) {
                if (key == null)
                        return nullCount > 0;
                else
                        return getEntry(key) != null;
        }

        /*
         * Returns true if this set is empty, false otherwise.
         */
        public boolean isEmpty() {
                return ((nullCount == 0) && (size() == 0));
        }

        /*
         * Returns an iterator over the elements of this set.
         */
        public Iterator<E> iterator() {
                return new HashItr();
        }

        public boolean remove(Object key) {
                Entry entry;

                if (key == null) {
                        if (nullCount > 0) {
                                --nullCount;
                                ++modCount;
                                --count;
                        }
                        return true;
                }
                else {
                        entry = getEntry(key);
                        if (entry != null) {
                                ++modCount;
                                --count;
                                entry.unlink();
                                entry.clear();
                                return true;
                        }
                        else
                                return false;
                }
        }

        public int size() {
                // Stale entries are expunged before the count is read, so the size counts only
                // elements not yet collected, plus nulls.
                expungeStaleEntries();
                return count;
        }

        public <T> T[] toArray(T[] a) {
                ArrayList<Object> list = new ArrayList<Object>(a.length);
                for (Object key : this) {
                        list.add(key);
                }
                return list.toArray(a);
        }

        public Object[] toArray() {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Object obj : this) {
                    list.add(obj);
                }
                return list.toArray();
        }

        public String toString() {
                StringBuilder buffer = new StringBuilder();
                Iterator<E> iter = iterator();
                buffer.append("[");
                while (iter.hasNext()) {
                    buffer.append(String.valueOf(iter.next()));
                    if (iter.hasNext()) buffer.append(", ");
                }
                buffer.append("]");
                return buffer.toString();
        }

        /**
         * Entries whose referents were collected are put on the queue by the garbage collector,
         * and here they are unlinked and uncounted.
         */
        private void expungeStaleEntries() {
                Entry<E> e;
                while ((e = Entry.class.cast(queue.poll())) != null) {
                        e.unlink();
                        --count;
                }
        }

        private long getModCount() {
                return modCount;
        }

        private int hash(Object key) {
                // Masking the sign bit keeps the index non-negative. For example a hashCode of -7
                // becomes 2147483641, which mod 11 is 5.
                return (key.hashCode() & 0x7FFFFFFF) % table.length;
        }

        private Entry getEntry(Object key) {
                int index;
                Entry entry;

                expungeStaleEntries();
                index = hash(key);
                entry = table[index];
                if (entry == null) return null;
                while ((entry != null) && (!entry.equals(key))) {
                    entry = entry.nextInBucket;
                }

                return entry;
        }

        /**
         * Returns every counted null first, then walks the insertion list from head and skips
         * entries whose referents were already collected. nextKey holds a strong reference to the
         * next element, so that element cannot be collected before next() returns it.
         */
        private class HashItr implements Iterator<E> {
                final long expectedModCount;
                E nextKey;
                Entry<E> nextEntry;
                E currentKey;
                Entry<E> lastEntry;
                long nullsLeft;
                boolean lastWasNull;

                HashItr() {
                        expectedModCount = getModCount();
                        nullsLeft = nullCount;
                        lastEntry = null;
                        nextEntry = null;
                        E key = null;
                        Entry<E> entry = head;
                        if (entry == null)
                                return;
                        else {
                                // Skip entries whose referents were already collected.
                                key = entry.get();
                                while (key == null) {
                                        entry = entry.next;
                                        if (entry == null)
                                                return;
                                        key = entry.get();
                                }
                        }
                        nextKey = key;
                        nextEntry = entry;
                }

                public boolean hasNext() {
                        checkForComodification();
                        return (nullsLeft > 0) || (nextEntry != null);
                }

                public E next() {
                        checkForComodification();
                        // Expunging here does not change modCount, so it does not invalidate this
                        // iterator.
                        expungeStaleEntries();
                        if (nullsLeft > 0) {
                                --nullsLeft;
                                lastEntry = null;
                                lastWasNull = true;
                                return null;
                        }
                        else if (nextEntry == null)
                                throw new NoSuchElementException();
                        else
                                lastEntry = nextEntry;
                        lastWasNull = false;
                        currentKey = nextKey;
                        // Moves ahead to the next entry whose referent is not collected and keeps
                        // that referent strongly reachable.
                        do {
                                nextEntry = nextEntry.next;
                                if (nextEntry == null)
                                        break;
                                nextKey = nextEntry.get();
                        }
                        while (nextKey == null);
                        return currentKey;
                }

                /**
                 * This unlinks the entry without changing modCount, so the iterator stays valid
                 * after the call.
                 */
                public void remove() {
                        checkForComodification();
                        if (lastWasNull) {
                                lastWasNull = false;
                                --nullCount;
                                --count;
                        }
                        else if (lastEntry != null) {
                                lastEntry.unlink();
                                lastEntry.clear();
                                lastEntry = null;
                                --count ;
                        }
                        else
                                throw new IllegalStateException();
                }

                void checkForComodification() {
                        if (expectedModCount != getModCount())
                                throw new ConcurrentModificationException();
                }
        }


    /**
     * Entries are weak references and cannot be serialized directly, so the live elements, nulls
     * included, are written as a plain array.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(toArray());
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        E[] keys = (E[]) stream.readObject();
        // The table is sized at one and a half times the stored count, with a minimum of 1. For
        // example a count of 10 gives 15 buckets.
        table = new Entry[Math.max(1, (int)(count * 1.5))];
        queue = new ReferenceQueue<E>();
        // The counts are rebuilt by adding the stored elements again.
        count = 0;
        nullCount = 0;
        // Calling add again rebuilds the buckets and the insertion list, so the order after
        // reading is the reverse of the written order.
        for (E key : keys) {
            add(key);
        }
     }
}
