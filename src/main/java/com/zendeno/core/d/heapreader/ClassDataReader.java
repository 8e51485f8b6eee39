/*
 * Reads the static-field part of a class record. When the id size is 21 or more, the part starts
 * with a byte count. If that count disagrees with the sizes the class's field list predicts, the
 * whole block is skipped instead of being read field by field.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.d.reader.InstanceDataReader;
import com.zendeno.core.heap.Field2;

import java.io.IOException;

public class ClassDataReader extends InstanceDataReader {

    @Override
    protected void describeClass() throws IOException {
        if (reader.getContext().getIdSize() >= 21) {
            // The expected size adds up the value sizes of the static fields whose bytes are
            // present. Object fields always have bytes present; primitive fields have them only
            // when hasData is set.
            int staticDataSize = reader.readInt();
            int expectedStaticDataSize = 0;
            for (int i = 0; i < getInfo().getStaticFields().size(); i++) {
                Field2 field = (Field2) getInfo().getStaticFields().get(i);
                if (hasData || field.isObjectType()) {
                    expectedStaticDataSize += field.getValueSize(reader.getPointerSize());
                }
            }
            if (expectedStaticDataSize == staticDataSize) {
                super.describeClass();
            } else {
                if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                    System.err.println("Skipping static data of " + getInfo().getName());
                }
                reader.skipBytes(staticDataSize);
                for (int i = 0; i < getInfo().getStaticFields().size(); i++) {
                    Field2 field = (Field2) getInfo().getStaticFields().get(i);
                    if (field.isObjectType()) {
                        data.add(HeapAnalysisSession.SKIPPED_VALUE);
                    } else {
                        data.add(null);
                    }
                }
            }
        } else {
            super.describeClass();
        }
    }

    @Override
    protected void skipFieldValues() throws IOException {
        // In this layout the values are prefixed by their byte count, so one skip replaces the
        // walk over each field.
        if (reader.getContext().getIdSize() >= 21) {
            int dataSize = reader.readInt();
            reader.skipBytes(dataSize);
        } else {
            super.skipFieldValues();
        }
    }
}
