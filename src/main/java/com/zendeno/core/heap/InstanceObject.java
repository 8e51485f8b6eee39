/*
 * Base for array objects: it labels references to their elements, reports element byte sizes by
 * array kind, and reads element values from a stream up to a cap. Subclasses supply element
 * writing and char extraction. length holds the element count, and isTruncated reports whether a
 * primitive array is longer than MAX_ELEMENTS.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

public abstract class InstanceObject extends HeapItem {
    /**
     * Cap on how many elements readValues takes from the stream.
     */
    public static final int MAX_ELEMENTS = 10000;

    /**
     * A number of elements, not bytes; both getElementCount and getSize return it.
     */
    protected int length;
    private static final ReferenceSet ELEMENT_LABEL = new ReferenceSet("element");

    public InstanceObject(ObjectLookup<ClassData> lookup, HeapItemClass kind) {
        super(lookup, kind);
    }

    @Override
    public String describe(EntryKey key) {
        return "element";
    }

    @Override
    public ReferenceSet getReferencesList(EntryKey key, boolean describe) {
        return new ReferenceSet("element", "element of " + getDisplayName());
    }

    @Override
    public ReferenceSet getReferencesFiltered(EntryKey key, boolean describe, boolean removeSelfReferences) {
        // The same shared label is returned for every key.
        return ELEMENT_LABEL;
    }

    @Override
    public String describeWith(boolean markup) {
        return markup ? "{" + getDisplayName() + ":bold}" : getDisplayName();
    }

    public abstract long writeElement(ProfilingDataOutput out, int position, long indent) throws IOException;

    public abstract char[] getChars(int offset, int elementCount);

    public final int getElementSize() {
        // Bytes per element; object arrays take the reader's id size, and unlisted kinds throw.
        switch (kind) {
            case OBJECT_ARRAY:
                return reader.getIdSize();
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
                return 1;
            case CHAR_ARRAY:
            case SHORT_ARRAY:
                return 2;
            case INT_ARRAY:
            case FLOAT_ARRAY:
                return 4;
            case LONG_ARRAY:
            case DOUBLE_ARRAY:
                return 8;
            default:
                throw new RuntimeException("unknown type " + kind);
        }
    }

    public static int readValues(DataReader in, ArrayList<Object> result, HeapValueType type, int elementCount) throws IOException {
        int n;
        // With 12000 elements, 10000 values are read, the text "2000 more elements" is added and
        // 10000 is returned.
        if (elementCount > MAX_ELEMENTS) {
            n = MAX_ELEMENTS;
        } else n = elementCount;

        for (int i = 0; i < n; i++) {
            // Kinds without a case add null.
            Object obj = null;
            switch (type) {
                case OBJECT_ARRAY:
                    obj = in.readId();
                    break;
                case BOOLEAN_ARRAY:
                    obj = in.readBoolean();
                    break;
                case BYTE_ARRAY:
                    obj = in.readByte();
                    break;
                case CHAR_ARRAY:
                    obj = in.readChar();
                    break;
                case SHORT_ARRAY:
                    obj = in.readShort();
                    break;
                case INT_ARRAY:
                    obj = in.readInt();
                    break;
                case FLOAT_ARRAY:
                    obj = in.readFloat();
                    break;
                case LONG_ARRAY:
                    obj = in.readLong();
                    break;
                case DOUBLE_ARRAY:
                    obj = in.readDouble();
                    break;
            }
            result.add(obj);
        }

        // Only n values are taken from the stream; the marker string counts the rest.
        if (elementCount > n) {
            result.add(elementCount - n + " more elements");
        }

        return n;
    }

    public int getElementCount() {
        return length;
    }

    public int getSize() {
        return length;
    }

    public boolean isTruncated() {
        // Object arrays are never reported as truncated, even past the cap.
        return length > MAX_ELEMENTS && kind != HeapValueType.OBJECT_ARRAY;
    }

}
