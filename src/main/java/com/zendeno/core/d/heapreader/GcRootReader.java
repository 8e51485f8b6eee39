/*
 * Reads one root entry from the heap index: a type byte and an id, followed by either a size and
 * an allocation-time value or a single ignored pointer.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.core.decode.HeapItem;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ReferenceType;

import java.io.IOException;

public class GcRootReader extends HeapItem {
    public GcRootReader() {
    }

    @Override
    public void resolve(HeapAnalysisSession session) throws IOException {
        AbstractDataReader reader = session.getHeapIndex();
        type = ReferenceType.byId(reader.readUnsignedByte());
        id = reader.readPointer();
        // Only JNI_LOCAL and JAVA_FRAME roots carry the extra pair, and only with id size 36 or
        // more. HeapDumpReader later matches the stored value to a thread.
        if (session.getIdSize() >= 36 &&
                (type == ReferenceType.JNI_LOCAL || type == ReferenceType.JAVA_FRAME)) {
            shallowSize = reader.readPointer();
            allocationTime = reader.readLong();
        } else {
            reader.readPointer();
        }
    }
}
