package com.zendeno.core.d.heapreader;

import com.zendeno.core.decode.GcRoot;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ReferenceType;

import java.io.IOException;

public class GcRootReader extends GcRoot {
    public GcRootReader() {
    }

    @Override
    public void readFrom(HeapAnalysisSession session) throws IOException {
        AbstractDataReader reader = session.getHeapIndex();
        refType = ReferenceType.byId(reader.readUnsignedByte());
        address = reader.readPointer();
        // From id size 36, JNI-local and Java-frame roots carry a thread pointer and a thread
        // serial. Other roots carry an extra pointer that is read and discarded.
        if (session.getIdSize() >= 36 &&
                (refType == ReferenceType.JNI_LOCAL || refType == ReferenceType.JAVA_FRAME)) {
            threadRef = reader.readPointer();
            threadSerial = reader.readLong();
        } else {
            reader.readPointer();
        }
    }
}
