/*
 * Reads an instance's field values, stored as a list of entries. Each entry is a size byte, a
 * short index into the class's full field list, then the value; the list ends at a size byte of
 * zero or less. readFields streams the entries to a visitor as references or primitive blocks, or
 * skips them when there is no visitor. readItemData loads the entries into data by field index.
 * With an id size of 20 or more, an entry with an unknown index, or with a size that disagrees
 * with its field, is skipped using its size byte.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;

public class FieldListReader extends ReferenceNode {
    public FieldListReader() {
        super(null, null);
    }

    @Override
    protected void readFields(RecordVisitor visitor) throws IOException {
        // Records where the entries start and marks them as not yet loaded into data.
        dataLoaded = false;
        offset = reader.getPosition();
        ArrayList<Field2> list = getInfo().getAllFields();
        if (visitor != null) {
            // The visitor is told about this node before any of its entries.
            visitor.writeValue(this, -2);
        }
        // Java's byte is signed, so a size byte of 0x80 or above reads as negative and also ends
        // the list.
        for (byte size = reader.readByte(); size > 0; size = reader.readByte()) {
            short index = reader.readShort();
            try {
                Field2 field = list.get(index);
                if (reader.getContext().getIdSize() >= 20 && field.getValueSize(reader.getPointerSize()) != size) {
                    if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                        System.err.println("error reading item 3: class: " + getInfo().getName() + ", index: " + index + ", count: " + list.size() + ", size: " + size + ", position: " + reader.getPosition());
                        System.err.println(field);
                    }
                    reader.skipBytes(size);
                } else if (visitor == null) {
                    field.skipValue(reader);
                } else if (field.isObjectType()) {
                    long item = reader.readPointer();
                    // Only fields that fieldIndex maps to something other than -1 are reported.
                    // The pointer is read either way, so the stream stays in step with the
                    // entries.
                    int refIndex = getInfo().fieldIndex(index);
                    if (refIndex != -1) {
                        visitor.writeEntry(this, item, field.isReferent(), refIndex);
                    }
                } else {
                    visitor.writeBlock(this, reader, field, index);
                }
            } catch (IndexOutOfBoundsException e) {
                // Below id size 20 a bad index is an error. From 20 on, the entry is skipped using
                // its size byte.
                if (reader.getContext().getIdSize() < 20) {
                    throw e;
                }
                if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                    System.err.println("error reading item: class: " + getInfo().getName() + ", index: " + index + ", count: " + list.size() + ", size: " + size + ", position: " + reader.getPosition());
                }
                reader.skipBytes(size);
            } catch (RuntimeException e) {
                System.err.println("class: " + getInfo().getName() + " index: " + index);
                throw e;
            }
        }
    }

    @Override
    protected void readItemData(DataReader dataIn, int compatVersion) throws IOException {
        ArrayList<Field2> list = getInfo().getAllFields();
        byte size;

        while ((size = reader.readByte()) > 0) {
            short index = reader.readShort();
            try {
                Field2 field = list.get(index);
                if (reader.getContext().getIdSize() >= 20 && field.getValueSize(reader.getPointerSize()) != size) {
                    if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                        System.err.println("error reading item 4: class: " + getInfo().getName() + ", index: " + index + ", count: " + list.size() + ", size: " + size + ", position: " + reader.getPosition());
                        System.err.println(field);
                    }
                    reader.skipBytes(size);
                    continue;
                }
                // data is padded with zeros up to the index so that set has a slot. For example,
                // index 5 on an empty data adds six zeros, and then slot 5 is overwritten.
                for (int i = data.size(); i < index + 1; i++) {
                    data.add(Long.valueOf(0));
                }
                data.set(index, field.readValue(dataIn));
            } catch (IndexOutOfBoundsException e) {
                if (reader.getContext().getIdSize() >= 20) {
                    if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                        System.err.println("error reading item 2: class: " + getInfo().getName() + ", index: " + index + ", count: " + list.size());
                    }
                    reader.skipBytes(size);
                    continue;
                }
                throw e;
            }
        }

        // Fields that had no entry keep zero, so data ends with at least one slot per field.
        for (int i = data.size(); i < getInfo().getAllFields().size(); i++) {
            data.add(Long.valueOf(0));
        }
    }
}
