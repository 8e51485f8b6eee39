/*
 * Parses an instance dump record: the object id, a 4-byte serial, the class id, then a
 * length-prefixed block of field bytes. readFields saves the position of that length in offset.
 * With no visitor it skips the whole block; with a visitor it walks the class's fields in order
 * and reports each reference or primitive. readItemData later decodes the block into data using
 * the same field order.
 */
package com.zendeno.core.heap.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectDumpRecord extends ReferenceNode {

    public ObjectDumpRecord(ObjectLookup<ClassData> classLookup) {
        super(classLookup, null);
    }

    public ObjectDumpRecord() {
        this(null);
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode,
                     RecordVisitor visitor, boolean onlyClasses, RecordReader.ReadHeader header) throws IOException {
        reader = session.getHeapIndex();

        // object id
        if (scanMode.isWithId()) {
            objectId2 = reader.readPointer();
        } else {
            reader.skipBytes(reader.getPointerSize());
        }

        // skip 4 bytes stack trace serial number
        reader.skipBytes(4);

        if (scanMode == HeapAnalysisSession.ScanMode.FULL) {
            // get class id
            objectId = session.toLocalAddress(reader.readPointer());
            // recordOffset is taken from the class's instance size only in FULL mode, after the
            // class id has been read.
            recordOffset = getInfo().getInstanceSize();
        } else {
            // skip class id
            reader.skipBytes(reader.getPointerSize());
        }

        readFields(visitor);
    }

    @Override
    protected void readFields(RecordVisitor visitor) throws IOException {
        dataLoaded = false;
        offset = reader.getPosition();

        if (visitor == null) {
            // The length prefix lets the whole field block be skipped without knowing the class
            // layout.
            int byteCount = reader.readInt();
            reader.skipBytes(byteCount);
        } else {
            // skip byte count
            reader.skipBytes(4);

            // The visitor gets the field count before any entries, and the entries then follow
            // getAllFields order, which must match the byte layout of the block.
            visitor.writeValue(this, getInfo().getFieldCount());

            // add fields to the dump object
            ArrayList<Field2> fields = getInfo().getAllFields();
            for (int i = 0; i < fields.size(); i++) {
                Field2 field = fields.get(i);
                if (field.isObjectType()) {
                    // Object fields are read as one pointer each and passed with their referent
                    // flag; other fields go to writeBlock along with their index i.
                    visitor.writeEntry(this, reader.readPointer(), field.isReferent(), -1);
                } else {
                    visitor.writeBlock(this, reader, field, i);
                }
            }
        }
    }

    @Override
    protected void readItemData(DataReader reader2, int size) throws IOException {
        // Skips the 4-byte length prefix before decoding values in the same order that readFields
        // uses.
        reader.skipBytes(4);

        for (Field2 field : getInfo().getAllFields()) {
            data.add(field.readValue(reader2));
        }
    }
}
