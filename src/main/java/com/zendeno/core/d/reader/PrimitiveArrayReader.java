/*
 * Reads array records: a header, then a body made of a has-data boolean (absent for object
 * arrays), an int length and the element values. load reads the header and passes on to readBody,
 * which stores the body's position and walks or skips the elements for a visitor. writeElement and
 * getChars seek back into the body from that position to copy elements on demand. readItemData
 * reads the same body layout from a DataReader into data.
 */
package com.zendeno.core.d.reader;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.util.io.IoUtils;

import java.io.IOException;

public class PrimitiveArrayReader extends InstanceObject {
    /** Whether the element values follow the length; object arrays always hold them. */
    protected boolean hasData;

    public PrimitiveArrayReader() {
        super(null, null);
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode mode, RecordVisitor visitor, boolean slow, RecordReader.ReadHeader header) throws IOException {
        setKind(header.type);
        reader = session.getHeapIndex();
        objectId = session.toLocalAddress(reader.readPointer());
        objectId2 = reader.readPointer();
        if (session.getIdSize() >= 41) {
            if (session.isHideSystemClasses()) {
                depth = session.getIdForAddress(reader.readPointer());
            }
            // With id size 41 or more, the stored int is multiplied by four, so a stored 3 becomes
            // 12.
            recordOffset = reader.readInt() << 2;
            if (session.isReachableOnly()) {
                recordSize = reader.readInt();
            }
        } else {
            depth = session.getIdForAddress(reader.readPointer());
            recordOffset = reader.readInt();
            recordSize = reader.readInt();
        }
        readBody(session, visitor, slow);
    }

    @Override
    protected void readItemData(DataReader dataIn, int compatVersion) throws IOException {
        HeapValueType valueType = getValueType();
        hasData = true;
        if (valueType != HeapValueType.OBJECT_ARRAY) {
            hasData = dataIn.readBoolean();
        }
        length = dataIn.readInt();
        if (hasData) {
            readValues(dataIn, data, valueType, length);
        }
    }

    @Override
    public long writeElement(ProfilingDataOutput out, int offset, long count) throws IOException {
        if (hasData) {
            // Elements start after the 4-byte length, plus the 1-byte flag for primitive arrays.
            // For an element size of 4, element 5 starts at offset + 4 + 1 + 20.
            reader.setPosition(this.offset + 4L +
                (kind == HeapValueType.OBJECT_ARRAY ? 0 : 1) + offset * getElementSize());
            int length = this.length;
            // No more than 10000 elements of a primitive array are stored, so a copy never reaches
            // past the bytes read in readBody.
            if (length > 10000 && kind != HeapValueType.OBJECT_ARRAY) {
                length = 10000;
            }
            // The count is limited to the elements left after offset and is never below zero. With
            // length 10, offset 8 and count 5, two elements are copied.
            long actualCount = Math.max(0, Math.min(count, length - offset));
            IoUtils.copyData(reader, out, actualCount * getElementSize());
            return actualCount;
        }
        // When the record has no values, nothing is copied and -1 is returned.
        return -1;
    }

    @Override
    public char[] getChars(int offset, int count) {
        char[] chars = new char[count];
        // Seeks to the same element position as writeElement and reads count chars from there.
        reader.setPosition(this.offset + 4L + (kind == HeapValueType.OBJECT_ARRAY ? 0 : 1) + offset * getElementSize());
        for (int i = 0; i < chars.length; i++) {
            chars[i] = reader.readChar();
        }
        return chars;
    }

    protected void readBody(HeapAnalysisSession session, RecordVisitor visitor, boolean slow)
        throws IOException {
        dataLoaded = false;
        // The start of the body is kept so that writeElement and getChars can seek back into it
        // later.
        offset = reader.getPosition();
        HeapValueType valueType = getValueType();
        hasData = true;
        if (valueType != HeapValueType.OBJECT_ARRAY) {
            hasData = reader.readBoolean();
        }
        length = reader.readInt();
        if (hasData) {
            int length = this.length;
            // This cap must match the one in writeElement, or later seeks would land inside the wrong
            // bytes.
            if (length > 10000 && valueType != HeapValueType.OBJECT_ARRAY) {
                length = 10000;
            }
            // Object arrays report each pointer with referent false and index -1, while primitive
            // values go to writeChunks as a block.
            if (visitor != null && valueType == HeapValueType.OBJECT_ARRAY) {
                visitor.writeValue(this, length);
                for (int i = 0; i < length; i++) {
                    long item = reader.readPointer();
                    visitor.writeEntry(this, item, false, -1);
                }
            } else if (visitor != null) {
                visitor.writeValue(this, 0);
                visitor.writeChunks(this, reader, length);
            } else {
                // Without a visitor, the values are skipped so the reader ends after the body.
                reader.skipBytes(length * getElementSize());
            }
        } else if (visitor != null) {
            // A record without values is still reported to the visitor, with 0.
            visitor.writeValue(this, 0);
        }
    }
}
