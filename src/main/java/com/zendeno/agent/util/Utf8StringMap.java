/*
 * Maps strings to values while storing each key as a ByteBuffer wrapping its UTF-8 bytes, so a
 * lookup can run straight from encoded bytes without building a String. Keys enter through put or
 * putString, which encode the key and track the longest encoded length. get(ByteBuffer, int)
 * matches raw bytes, while get(Object) encodes a String first. The entry set is a live view whose
 * iterator decodes each key back into a String entry and removes through to the backing HashMap.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Utf8StringMap<T> extends AbstractMap {
    private Map<ByteBuffer, T> map = new HashMap<ByteBuffer, T>();
    /**
     * Largest UTF-8 byte length of any key put so far; it does not shrink when entries are removed
     * or the map is cleared.
     */
    private int maxKeyLength = 0;

    public Utf8StringMap(Map<String, T> init) {
        // AbstractMap.putAll routes each entry through put, so every key must be a String or the
        // cast there throws ClassCastException.
        putAll(init);
    }

    public int getMaxKeyLength() {
        return maxKeyLength;
    }

    /**
     * Returns the get(ByteBuffer, int) overload for reflective invocation, or null after printing
     * a stack trace if it cannot be found.
     */
    public static Method reflectGetMethod() {
        try {
            return Utf8StringMap.class.getMethod("get", ByteBuffer.class, Integer.TYPE);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    public T get(ByteBuffer buffer, int length) {
        // ByteBuffer equality and hashing cover only the bytes from position to limit, so setting
        // the limit restricts the match to the first length bytes. For example, a buffer at
        // position 0 holding "foo" followed by other bytes, looked up with length 3, finds the key
        // "foo". The caller's buffer keeps the new limit, and a length beyond its capacity throws
        // IllegalArgumentException.
        buffer.limit(length);
        return map.get(buffer);
    }

    public T get(Object o) {
        // Non-String arguments, null included, return null without throwing.
        if (o instanceof String) {
            String s = (String) o;
            try {
                return map.get(ByteBuffer.wrap(s.getBytes("UTF-8")));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public int size() {
        return map.size();
    }

    public T putString(String key, T value) {
        try {
            byte[] bytes = key.getBytes("UTF-8");
            maxKeyLength = Math.max(maxKeyLength, bytes.length);
            // A key that encodes to the same bytes replaces the earlier entry, and its previous
            // value is returned; otherwise the call returns null.
            return map.put(ByteBuffer.wrap(bytes), value);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public Set<Map.Entry<String, T>> entrySet() {
        return new EntrySet();
    }

    Iterator<Map.Entry<String, T>> entryIterator() {
        // The returned iterator is raw: next delegates to nextEntry, and remove passes through to
        // the backing map's iterator.
        final Iterator<Map.Entry<ByteBuffer, T>> entries = map.entrySet().iterator();
        return new Iterator() {
            public boolean hasNext() {
                return entries.hasNext();
            }

            public Map.Entry<String, T> nextEntry() {
                Map.Entry<ByteBuffer, T> entry = entries.next();
                try {
                    // Builds a fresh entry on every call, decoding the key once.
                    return new StringEntry<T>(entry);
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void remove() {
                entries.remove();
            }

            public Object next() {
                return nextEntry();
            }
        };
    }

    public Object put(Object o, Object o1) {
        return putString((String) o, (T) o1);
    }

    private final class EntrySet extends AbstractSet<Map.Entry<String, T>> {
        public Iterator<Map.Entry<String, T>> iterator() {
            return entryIterator();
        }

        public boolean contains(Object o) {
            // Membership tests and removal by entry are not supported here, so only the iterator
            // can remove entries.
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return map.size();
        }

        public void clear() {
            map.clear();
        }
    }

    private class StringEntry<T> implements Map.Entry {
        private final String key;
        private final Map.Entry<ByteBuffer, T> delegate;

        public StringEntry(Map.Entry<ByteBuffer, T> delegate) throws UnsupportedEncodingException {
            // Every stored key comes from ByteBuffer.wrap of a whole array, so arrayOffset and
            // position are 0, limit equals the byte length, and the full key is decoded.
            this.key = new String(delegate.getKey().array(), delegate.getKey().arrayOffset() + delegate.getKey().position(),
                    delegate.getKey().limit(), "UTF-8");
            this.delegate = delegate;
        }

        public String getStringKey() {
            return key;
        }

        public T getValue() {
            return delegate.getValue();
        }

        public Object setValue(Object t1) {
            // Writes through to the backing map's entry.
            return delegate.setValue((T) t1);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringEntry entry = (StringEntry) o;

            // Equality follows the underlying ByteBuffer entry, consistent with hashCode.
            if (!delegate.equals(entry.delegate)) return false;

            return true;
        }

        public int hashCode() {
            return delegate.hashCode();
        }

        public Object getKey() {
            return getStringKey();
        }
    }
}
