/*
 * Decodes one GC root sub-record from the session's heap index. It reads the tag byte and maps it
 * to a ReferenceType, then reads the rooted object's id, then consumes the bytes that follow for
 * that type, so the reader ends at the start of the next record.
 */
package com.zendeno.core.heap.records;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.HeapItem;
import com.zendeno.core.heap.tags.HprofTag;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ReferenceType;

import java.io.IOException;

public class GcRootRecord extends HeapItem {

    @Override
    public void resolve(HeapAnalysisSession idToAddressResolver) throws IOException {
        // The session parameter serves only as the source of the heap index reader.
        AbstractDataReader reader = idToAddressResolver.getHeapIndex();
        type = toRootType(reader.readUnsignedByte());
        // object id
        id = reader.readPointer();

        // Each case consumes its own trailing bytes. JNI_GLOBAL skips one pointer, JNI_LOCAL and
        // JAVA_FRAME read two ints into allocationTime and shallowSize, THREAD_OBJECT reads two
        // ints and keeps only the first, and the remaining types read nothing after the id.
        switch (type) {
            case JNI_GLOBAL: reader.skipBytes(reader.getPointerSize()); break;
            case JNI_LOCAL:
            case JAVA_FRAME: allocationTime = reader.readInt(); shallowSize = reader.readInt(); break;
            case NATIVE_STACK: allocationTime = reader.readInt(); break;
            case STICKY_CLASS: break;
            case THREAD_BLOCK: allocationTime = reader.readInt(); break;
            case THREAD_OBJECT: allocationTime = reader.readInt(); reader.readInt(); break;
            case MONITOR_USED: break;
            case UNKNOWN: break;
            default: throw new RuntimeException("unknown root type" + type);
        }
    }

    /**
     * Several tags share a result: the five extended root tags and ROOT_UNKNOWN give UNKNOWN, and
     * ROOT_JNI_MONITOR gives JNI_LOCAL, so its record is parsed with the two-int JNI_LOCAL layout.
     * Any code not listed throws.
     */
    private static ReferenceType toRootType(int code) {
        switch (code) {
            case HprofTag.ROOT_JNI_GLOBAL: return ReferenceType.JNI_GLOBAL;
            case HprofTag.ROOT_JNI_LOCAL: return ReferenceType.JNI_LOCAL;
            case HprofTag.ROOT_JAVA_FRAME: return ReferenceType.JAVA_FRAME;
            case HprofTag.ROOT_NATIVE_STACK: return ReferenceType.NATIVE_STACK;
            case HprofTag.ROOT_STICKY_CLASS: return ReferenceType.STICKY_CLASS;
            case HprofTag.ROOT_THREAD_BLOCK: return ReferenceType.THREAD_BLOCK;
            case HprofTag.ROOT_MONITOR_USED: return ReferenceType.MONITOR_USED;
            case HprofTag.ROOT_THREAD_OBJECT: return ReferenceType.THREAD_OBJECT;
            case HprofTag.ROOT_INTERNED_STRING:
            case HprofTag.ROOT_FINALIZING:
            case HprofTag.ROOT_DEBUGGER:
            case HprofTag.ROOT_REFERENCE_CLEANUP:
            case HprofTag.ROOT_VM_INTERNAL: return ReferenceType.UNKNOWN;
            case HprofTag.ROOT_JNI_MONITOR: return ReferenceType.JNI_LOCAL;
            case HprofTag.ROOT_UNKNOWN: return ReferenceType.UNKNOWN;

            default: throw new RuntimeException("root type not found " + code);
        }
    }
}
