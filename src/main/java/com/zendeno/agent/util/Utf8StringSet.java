/*
 * Holds a set of strings as ByteBuffers wrapping their UTF-8 bytes, so membership can be tested
 * straight from encoded bytes. addString encodes each string and records the longest encoded
 * length. contains(Object) encodes a String before the lookup, and the iterator decodes each
 * buffer back into a String.
 */
package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Reflect method: boolean contains(ByteBuffer buffer, int length)
 */
public class Utf8StringSet extends AbstractSet {
    private Set<ByteBuffer> buffers = new HashSet<ByteBuffer>();
    /**
     * Largest encoded length added so far; removing elements through the iterator does not lower
     * it.
     */
    private int maxLength = 0;
    
    public Utf8StringSet(Set<String> init) {
        // AbstractCollection.addAll calls add for each element, which casts it to String, so a
        // non-String element throws ClassCastException.
        addAll(init);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public static Method reflectContainsMethod() {
        try {
            return Utf8StringSet.class.getMethod("contains", ByteBuffer.class, Integer.TYPE);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public boolean contains(ByteBuffer buffer, int length) {
        // Setting the limit makes the HashSet compare only the bytes from position up to length.
        // The caller's buffer keeps that limit afterwards.
        buffer.limit(length);
        return buffers.contains(buffer);
    }

    public Iterator<String> iterator() {
        final Iterator<ByteBuffer> elements = buffers.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return elements.hasNext();
            }

            public String nextString() {
                ByteBuffer buffer = elements.next();
                try {
                    // Buffers come from ByteBuffer.wrap of whole arrays, so arrayOffset and
                    // position are 0 and limit is the full byte length.
                    return new String(buffer.array(), buffer.arrayOffset() + buffer.position(),
                            buffer.limit(), "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void remove() {
                elements.remove();
            }

            public Object next() {
                return nextString();
            }
        };
    }

    /**
     * Only a String can match; anything else, null included, gives false.
     */
    public boolean contains(Object o) {
        if (o instanceof String) {
            try {
                return buffers.contains(ByteBuffer.wrap(((String)o).getBytes("UTF-8")));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        return false;
    }

    public int size() {
        return buffers.size();
    }

    public boolean addString(String key) {
        try {
            byte[] bytes = key.getBytes("UTF-8");
            maxLength = Math.max(maxLength, bytes.length);
            // Returns false when an equal byte sequence is already present.
            return buffers.add(ByteBuffer.wrap(bytes));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean add(Object o) {
        return addString((String) o);
    }
}
