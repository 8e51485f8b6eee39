/*
 * Integer codes for heap-dump sub-record tags: GC root kinds, the class, instance and array dump
 * records, and two other markers, plus a test that tells root tags from the rest.
 */
package com.zendeno.core.heap.tags;

/**
 * The tags that identify different data blocks in a hprof file.
 */
public abstract class HprofTag {

    public static final int ROOT_UNKNOWN = 0xff;
    public static final int ROOT_JNI_GLOBAL = 0x01;
    public static final int ROOT_JNI_LOCAL = 0x02;
    public static final int ROOT_JAVA_FRAME = 0x03;
    public static final int ROOT_NATIVE_STACK = 0x04;
    public static final int ROOT_STICKY_CLASS = 0x05;
    public static final int ROOT_THREAD_BLOCK = 0x06;
    public static final int ROOT_MONITOR_USED = 0x07;
    public static final int ROOT_THREAD_OBJECT = 0x08;
    public static final int CLASS_DUMP = 0x20;
    public static final int INSTANCE_DUMP = 0x21;
    public static final int OBJECT_ARRAY_DUMP = 0x22;
    public static final int PRIMITIVE_ARRAY_DUMP = 0x23;
    public static final int HEAP_DUMP_INFO = 0xfe;
    public static final int ROOT_INTERNED_STRING = 0x89;
    public static final int ROOT_FINALIZING = 0x8a;
    public static final int ROOT_DEBUGGER = 0x8b;
    public static final int ROOT_REFERENCE_CLEANUP = 0x8c;
    public static final int ROOT_VM_INTERNAL = 0x8d;
    public static final int ROOT_JNI_MONITOR = 0x8e;
    public static final int ROOT_UNREACHABLE = 0x90;
    /**
     * ArrayDumpRecord clears its flagged state when the record header carries this code.
     */
    public static final int ROOT_HEAP_CHUNK = 0xc3;

    /**
     * Works by exclusion: it is false only for the six codes listed, so every other value,
     * including ROOT_UNREACHABLE or any code not defined here, counts as a root tag.
     */
    public static boolean isRootTag(int code) {
        return code != CLASS_DUMP && code != INSTANCE_DUMP
                && code != OBJECT_ARRAY_DUMP && code != PRIMITIVE_ARRAY_DUMP
                && code != HEAP_DUMP_INFO && code != ROOT_HEAP_CHUNK;
    }
}
