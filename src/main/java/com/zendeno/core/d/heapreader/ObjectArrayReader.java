/*
 * Reads array records. It handles object arrays itself and hands every other kind to
 * PrimitiveArrayReader. An object-array body is a run of pointers, each preceded by a positive int
 * when the id size is 31 or more, or by true below that. A zero-or-less int or false ends the run.
 * readBody records where the run starts and walks it, readItemData loads it into data, and
 * writeElement reads it again from that start.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.d.reader.PrimitiveArrayReader;
import com.zendeno.core.heap.HeapValueType;

import java.io.IOException;

public class ObjectArrayReader extends PrimitiveArrayReader {
    /**
     * Count read in front of the body when the id size is 31 or more, otherwise -1. getArrayLength
     * returns it for object arrays.
     */
    private int entryCount;

    @Override
    protected void readItemData(DataReader dataIn, int compatVersion) throws IOException {
        HeapValueType valueType = getValueType();
        boolean extended = reader.getContext().getIdSize() >= 31;
        if (valueType == HeapValueType.OBJECT_ARRAY) {
            // In the boolean layout, at most 10000 pointers are loaded. length then holds the
            // count loaded, not the count stored.
            while (extended && reader.readInt() > 0 ||
                    !extended && reader.readBoolean() && data.size() < 10000) {
                data.add(Long.valueOf(reader.readPointer()));
            }
            length = data.size();
        } else {
            super.readItemData(dataIn, compatVersion);
        }
    }

    @Override
    public long writeElement(ProfilingDataOutput out, int offset, long count) throws IOException {
        if (getValueType() == HeapValueType.OBJECT_ARRAY) {
            reader.setPosition(this.offset);
            boolean extended = reader.getContext().getIdSize() >= 31;
            if (extended) {
                // In the int-marker layout, each marker is copied out ahead of its pointer.
                for (int chunkSize = reader.readInt(); chunkSize > 0; chunkSize = reader.readInt()) {
                    out.writeInt(chunkSize);
                    out.writeId(reader.readPointer());
                }
            } else {
                while (reader.readBoolean()) {
                    out.writeId(reader.readPointer());
                }
            }
            // -1 is returned instead of an element count.
            return -1;
        } else {
            return super.writeElement(out, offset, count);
        }
    }

    @Override
    protected void readBody(HeapAnalysisSession session, RecordVisitor visitor, boolean slow)
        throws IOException {
        if (getValueType() == HeapValueType.OBJECT_ARRAY) {
            boolean extended = reader.getContext().getIdSize() >= 31;
            entryCount = extended ? reader.readInt() : -1;
            dataLoaded = false;
            offset = reader.getPosition();
            length = 0;
            // With no visitor and not slow, only up to 1000 entries are counted and skipped.
            // length is then at most 1000, and the reader may stop partway through the body.
            if (visitor == null && !slow) {
                while (extended && reader.readInt() > 0 ||
                        !extended && reader.readBoolean()) {
                    if (length >= 1000)
                        break;
                    ++length;
                    reader.skipBytes(reader.getPointerSize());
                }
            } else {
                // Otherwise every entry is walked, and each pointer reaches the visitor with
                // referent false and index -1.
                if (visitor != null) {
                    visitor.writeValue(this, -1);
                }
                while (extended && reader.readInt() > 0 ||
                        !extended && reader.readBoolean()) {
                    ++length;
                    if (visitor != null) {
                        long item = reader.readPointer();
                        visitor.writeEntry(this, item, false, -1);
                    } else {
                        reader.skipBytes(reader.getPointerSize());
                    }
                }
            }
        } else {
            // Older layouts store an extra array size in front of the body. It replaces the size only
            // when it is positive.
            if (session.getIdSize() < 41) {
                int arraySize = reader.readInt();
                if (arraySize > 0) {
                    recordOffset = arraySize;
                }
            }
            super.readBody(session, visitor, slow);
        }
    }

    @Override
    public int getArrayLength() {
        if (kind == HeapValueType.OBJECT_ARRAY) {
            return entryCount;
        }
        return super.getArrayLength();
    }
}
