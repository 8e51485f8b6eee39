package com.zendeno.core.heap.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.hprof.HprofUtil;
import com.zendeno.core.heap.tags.HprofTag;
import com.zendeno.core.heap.PrimitiveType;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.util.io.IoUtils;

import java.io.IOException;

/**
 * Reads an array dump body. While flagged is set, the element bytes follow inline and can be
 * copied later from the saved offset.
 */
public class ArrayDumpRecord extends InstanceObject {

    public ArrayDumpRecord() {
        super(null, null);
        // Only a ROOT_HEAP_CHUNK header clears flagged. Without it, no element bytes are read or
        // skipped, and writeElement returns -1.
        flagged = true;
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode,
                     RecordVisitor visitor, boolean onlyClasses, RecordReader.ReadHeader header) throws IOException {
        reader = session.getHeapIndex();

        if (header.code == HprofTag.ROOT_HEAP_CHUNK) {
            flagged = false;
        }

        // object id
        if (scanMode.isWithId()) {
            objectId2 = reader.readPointer();
        } else {
            reader.skipBytes(reader.getPointerSize());
        }

        // skip 4 bytes stack trace serial number
        reader.skipBytes(4);

        readArrayContents(scanMode, visitor);
    }

    protected void readArrayContents(HeapAnalysisSession.ScanMode scanMode, RecordVisitor visitor) throws IOException {
        dataLoaded = false;
        // offset points at the length field. writeElement and getChars find elements by skipping 4
        // bytes plus the class id or type byte from here.
        offset = reader.getPosition();
        length = reader.readInt();

        if (kind == HeapValueType.OBJECT_ARRAY) {
            // For example, length 3 with 8-byte pointers gives 12 + 8 + 8 = 28, aligned up to 32.
            recordOffset = HprofUtil.alignUp(4 * length + 8L + reader.getPointerSize(), 8L);

            // array class id
            if (scanMode == HeapAnalysisSession.ScanMode.FULL) {
                objectId = reader.readPointer();
            } else {
                reader.skipBytes(reader.getPointerSize());
            }

            if (visitor == null) {
                reader.skipBytes(reader.getPointerSize() * length);
            } else {
                // The -1 count marks an object array; one entry per element follows.
                visitor.writeValue(this, -1);

                for (int i = 0; i < length; i++) {
                    visitor.writeEntry(this, reader.readPointer(), false, -1);
                }
            }
        } else {
            objectId = 0;

            // element type
            kind = PrimitiveType.fromCode(reader.readUnsignedByte());

            // For example, 5 elements of size 4 with 8-byte pointers give 20 + 8 + 8 = 36, aligned
            // up to 40.
            recordOffset = HprofUtil.alignUp(((long) getElementSize() * length) + 8L + reader.getPointerSize(), 8L);
            if (visitor != null) {
                visitor.writeValue(this, 0);

                if (flagged) {
                    visitor.writeChunks(this, reader, length);
                }
            } else {
                if (flagged) {
                    // skip the element data
                    reader.skipPosition((long) getElementSize() * length);
                }
            }
        }
    }

    /**
     * Copies a block of values from this array dump.
     *
     * @param writer the raw output
     * @param start number of elements to skip
     * @param length maximum number of elements to copy
     * @return number of elements copied, or -1 if the data is not available
     * @throws IOException
     */

    @Override
    public long writeElement(ProfilingDataOutput writer, int start, long length) throws IOException {
        if (flagged) {
            // skip length and class id or element type
            reader.setPosition(offset + 4L
                    + (kind == HeapValueType.OBJECT_ARRAY ? reader.getPointerSize() : 1)
                    + start * getElementSize());
            // Never copies past the end: with this.length 10, start 8 and length 5, only 2
            // elements are copied.
            long len = Math.min(length, this.length - start);
            IoUtils.copyData(reader, writer, getElementSize() * len);
            return len;
        }

        // not available
        return -1;
    }

    @Override
    public char[] getChars(int offset, int length) {
        char[] result = new char[length];

        // skip length and class id or element type
        reader.setPosition(this.offset + 4L
                + (kind == HeapValueType.OBJECT_ARRAY ? reader.getPointerSize() : 1)
                + offset * getElementSize());

        for (int i = 0; i < result.length; i++) {
            result[i] = reader.readChar();
        }

        return result;
    }

    @Override
    protected void readItemData(DataReader reader2, int size) throws IOException {
        length = reader.readInt();
        if (kind == HeapValueType.OBJECT_ARRAY) {
            objectId = reader.readPointer();
        } else {
            objectId = 0;

            // element type
            kind = PrimitiveType.fromCode(reader.readUnsignedByte());
        }

        if (flagged) {
            int i = readValues(reader2, data, kind, length);
            // readValues may stop early, so the rest is skipped to leave the reader at the end
            // of the record.
            if (length > i) {
                reader.skipPosition((long) getElementSize() * (length - i));
            }
        }
    }

    @Override
    public boolean isTruncated() {
        return false;
    }
}
