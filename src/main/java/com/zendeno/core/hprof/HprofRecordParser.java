/*
 * Reads the one-byte tag that starts each heap dump sub-record and turns it into a HeapValueType,
 * with the superclass given one instance, object-dump and array-dump record each.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.heap.records.ArrayDumpRecord;
import com.zendeno.core.heap.records.InstanceRecord;
import com.zendeno.core.heap.records.ObjectDumpRecord;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.HeapValueType;

import java.io.IOException;

public class HprofRecordParser extends RecordReader {
    public HprofRecordParser() {
        super(new InstanceRecord(), new ObjectDumpRecord(), new ArrayDumpRecord());
    }

    @Override
    protected void readHeader(AbstractDataReader dataReader, RecordReader.ReadHeader header) throws IOException {
        // The tag code is stored before it is mapped, so the header keeps the raw value even when
        // two codes share one kind.
        header.code = dataReader.readUnsignedByte();
        header.type = toDumpKind(header.code);
    }

    /**
     * Codes 35 and 195 both give BYTE_ARRAY; any code outside 32 to 35 and 195 throws, which stops
     * reading at that record.
     */
    private HeapValueType toDumpKind(int tag) {
        switch (tag) {
            case 32:
                return HeapValueType.CONCRETE_CLASS;
            case 33:
                return HeapValueType.INSTANCE_OF_CLASS;
            case 34:
                return HeapValueType.OBJECT_ARRAY;
            case 35:
            case 195:
                return HeapValueType.BYTE_ARRAY;
        }
        throw new RuntimeException("unknown hprof dump type " + tag);
    }
}
