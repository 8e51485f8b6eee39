/*
 * Static wrapper around sun.misc.Unsafe for allocating, reallocating, freeing, filling and reading
 * or writing raw off-heap memory by absolute address. When the system property
 * zendeno.debugNativeMemory is true, allocate, reallocate and free also keep a record of each live
 * block, keyed by address, with its size and the caller's stack; every access to that table is
 * synchronized on it. Addresses come from allocate or reallocate and must be released with free;
 * nothing here checks bounds.
 */
package com.zendeno.core.memory;

import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.jcip.annotations.GuardedBy;

import sun.misc.Unsafe;

public class NativeMemory {
    private static Unsafe unsafe;
    /**
     * Read once at class load, so the property must be set before NativeMemory is first used.
     */
    private static final boolean debug = Boolean.getBoolean("zendeno.debugNativeMemory");
    @GuardedBy("allocations")
    private static final ObjectLookup<AllocationRecord> allocations = new DefaultObjectLookup<AllocationRecord>();
    private static final String className = NativeMemory.class.getName();

    static {
        try {
            // Unsafe has no public factory, so its singleton is read reflectively; if that fails
            // the trace is printed and unsafe stays null.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe)f.get(null);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static long allocateZeroed(long bytes) {
        // Unsafe.allocateMemory leaves the block uninitialised, hence the explicit fill.
        long address = allocate(bytes);
        unsafe.setMemory(address, bytes, (byte)0);
        return address;
    }

    public static long reallocate(long address, long oldSize, long newSize) {
        // Only growth is allowed; equal sizes return the same address without touching the debug
        // table.
        if (oldSize > newSize) {
            throw new IllegalArgumentException("realloc: " + oldSize + ", " + newSize);
        }
        if (oldSize == newSize) {
            return address;
        }
        long result = unsafe.reallocateMemory(address, newSize);
        if (debug) {
            synchronized (allocations) {
                allocations.remove(address);
                allocations.put(result, new AllocationRecord(newSize));
            }
        }
        // Only the new tail is zeroed: growing 16 to 24 bytes clears 8 bytes at result + 16, while
        // the first 16 keep their content.
        unsafe.setMemory(result + oldSize, newSize - oldSize, (byte)0);
        return result;
    }

    public static void setMemory(long address, long bytes, byte value) {
        unsafe.setMemory(address, bytes, value);
    }

    public static long allocate(long bytes) {
        long result = unsafe.allocateMemory(bytes);
        if (debug) {
            synchronized (allocations) {
                allocations.put(result, new AllocationRecord(bytes));
            }
        }
        return result;
    }

    public static void free(long address) {
        if (debug) {
            synchronized (allocations) {
                allocations.remove(address);
            }
        }
        unsafe.freeMemory(address);
    }

    public static int getInt(long address) {
        return unsafe.getInt(address);
    }

    public static long getLong(long address) {
        return unsafe.getLong(address);
    }

    public static void putInt(long address, int x) {
        unsafe.putInt(address, x);
    }

    public static void putLong(long address, long x) {
        unsafe.putLong(address, x);
    }

    public static void putBytes(long address, byte[] src, int srcOffset, int length) {
        // Copies length bytes from src starting at srcOffset to the absolute address.
        unsafe.copyMemory(src, Unsafe.ARRAY_BYTE_BASE_OFFSET + srcOffset, null, address, length);
    }

    public static void copyMemory(long from, long to, long length) {
        unsafe.copyMemory(from, to, length);
    }

    public static byte getByte(long v) {
        return unsafe.getByte(v);
    }

    public static void putByte(long v, byte value) {
        unsafe.putByte(v, value);
    }

    public static int arrayBaseOffset(Class<?> arrayClass) {
        return unsafe.arrayBaseOffset(arrayClass);
    }

    /**
     * A null base makes the matching offset an absolute address; a non-null base makes it an
     * offset within that object.
     */
    public static void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long length) {
        unsafe.copyMemory(srcBase, srcOffset, destBase, destOffset, length);
    }

    public static char getChar(long pos) {
        return unsafe.getChar(pos);
    }

    public static double getDouble(long pos) {
        return unsafe.getDouble(pos);
    }

    public static float getFloat(long pos) {
        return unsafe.getFloat(pos);
    }

    public static short getShort(long pos) {
        return unsafe.getShort(pos);
    }

    public static class AllocationRecord {
        private long length;
        private StackTraceElement[] stackTrace;

        public AllocationRecord(long length) {
            this.length = length;
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            int skip = 0;
            // Skips leading frames from Thread.getStackTrace and from this class, including nested
            // classes such as AllocationRecord whose names start with it, so the record begins at
            // the caller.
            while (skip < elements.length && (elements[skip].getClassName().startsWith(className) || elements[skip].getClassName().startsWith("java.lang.Thread"))) {
                skip++;
            }
            stackTrace = Arrays.copyOfRange(elements, skip, elements.length);
        }

        @Override
        public String toString() {
            return "MemoryAllocation{" +
                    "length=" + length +
                    ", stackTraceElements=" + Arrays.toString(stackTrace) +
                    '}';
        }
    }
}
