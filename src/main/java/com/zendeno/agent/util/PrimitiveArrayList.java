/*
 * Presents a primitive array of any of the eight element types as a read-only java.util.List,
 * boxing each element on get. The constructor detects the array type, keeps the reference in the
 * one matching field, and records the array's type code and length. get then switches on that code
 * to read from the same field.
 */
package com.zendeno.agent.util;

import java.util.AbstractList;

/**
 * List view of a primitive array. The type codes are those of the JVM's newarray instruction.
 */
public class PrimitiveArrayList extends AbstractList {
    private boolean[] booleans;
    private char[] chars;
    private float[] floats;
    private double[] doubles;
    private byte[] bytes;
    private short[] shorts;
    private int[] ints;
    private long[] longs;

    private int length;
    /**
     * Stays 0 when the argument is null or not a primitive array, which also leaves length 0 so
     * the list is empty.
     */
    private int typeCode;

    public PrimitiveArrayList(Object primitiveArray) {
        if (primitiveArray instanceof boolean[]) {
            // The array is referenced, not copied, so later writes to it show through the list.
            booleans = (boolean[]) primitiveArray;
            typeCode = 4;
            length = booleans.length;
        }
        else if (primitiveArray instanceof char[]) {
            chars = (char[]) primitiveArray;
            typeCode = 5;
            length = chars.length;
        }
        else if (primitiveArray instanceof float[]) {
            floats = (float[]) primitiveArray;
            typeCode = 6;
            length = floats.length;
        }
        else if (primitiveArray instanceof double[]) {
            doubles = (double[]) primitiveArray;
            typeCode = 7;
            length = doubles.length;
        }
        else if (primitiveArray instanceof byte[]) {
            bytes = (byte[]) primitiveArray;
            typeCode = 8;
            length = bytes.length;
        }
        else if (primitiveArray instanceof short[]) {
            shorts = (short[]) primitiveArray;
            typeCode = 9;
            length = shorts.length;
        }
        else if (primitiveArray instanceof int[]) {
            ints = (int[]) primitiveArray;
            typeCode = 10;
            length = ints.length;
        }
        else if (primitiveArray instanceof long[]) {
            longs = (long[]) primitiveArray;
            typeCode = 11;
            length = longs.length;
        }
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * An out-of-range index throws ArrayIndexOutOfBoundsException from the array access, but with
     * typeCode 0 every index returns null. For example, for the int[] {7, 9}, typeCode is 10 and
     * get(1) returns the Integer 9.
     */
    public Object get(int index) {
        switch(typeCode) {
            case 4: return booleans[index];
            case 5: return chars[index];
            case 6: return floats[index];
            case 7: return doubles[index];
            case 8: return bytes[index];
            case 9: return shorts[index];
            case 10: return ints[index];
            case 11: return longs[index];
        }
        return null;
    }

    public int size() {
        return length;
    }
}
