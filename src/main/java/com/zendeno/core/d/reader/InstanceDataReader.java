package com.zendeno.core.d.reader;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.ObjectList;
import com.zendeno.core.heap.ValueRecord;

import java.io.IOException;

public class InstanceDataReader extends ClassDump {
    public InstanceDataReader() {
        super(null);
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode mode, RecordVisitor visitor, boolean slow, RecordReader.ReadHeader header) throws IOException {
        reader = session.getHeapIndex();
        objectId = session.toLocalAddress(reader.readPointer());
        objectId2 = reader.readPointer();
        if (session.getIdSize() >= 41) {
            if (session.isHideSystemClasses()) {
                depth = session.getIdForAddress(reader.readPointer());
            }
            size = reader.readInt();
            if (session.isReachableOnly()) {
                serialNumber = reader.readInt();
            }
        } else {
            depth = session.getIdForAddress(reader.readPointer());
            size = reader.readInt();
            serialNumber = reader.readInt();
        }
        offset = reader.getPosition();
        dataLoaded = false;
        if (visitor == null) {
            skipTail();
        } else {
            readFields(visitor);
        }
    }

    /**
     * Skips the class body field by field in the same order readData reads it, so the reader stays
     * aligned for the next record.
     */
    private void skipTail() throws IOException {
        reader.skipBytes(reader.getPointerSize());
        int i = reader.readInt();
        // A static field count is recorded only when it is positive. Zero or a negative value
        // leaves the class info unchanged.
        if (i > 0) {
            classInfo().setStaticFieldCount(i);
        }
        int referenceCount = reader.readInt();
        reader.skipBytes(referenceCount * reader.getPointerSize());
        // Each entry marked true is skipped as one pointer plus 4 bytes, until a false marker ends
        // the list.
        while (reader.readBoolean()) {
            reader.skipBytes(reader.getPointerSize() + 4);
        }
        hasData = reader.readBoolean();
        skipFieldValues();
    }

    @Override
    protected void readData(DataReader dataIn, int compatVersion) throws IOException {
        values.clear();
        valueRecords.clear();
        objectLists.clear();
        classLoaderRef.readData(dataIn, compatVersion);
        int i = reader.readInt();
        if (i > 0) {
            classInfo().setStaticFieldCount(i);
        }
        int referenceCount = reader.readInt();
        for (int j = 0; j < referenceCount; j++) {
            ObjectList objl = new ObjectList();
            objl.readData(dataIn, compatVersion);
            objectLists.add(objl);
        }
        while (reader.readBoolean()) {
            ValueRecord vr = new ValueRecord();
            vr.readData(dataIn, compatVersion);
            valueRecords.add(vr);
        }
        hasData = reader.readBoolean();
        describeClass();
    }

    /**
     * Adds one entry to values for each declared field, in field order. A primitive field gets
     * null when no data is stored or the context does not use ids.
     */
    protected void describeClass() throws IOException {
        for (int i = 0; i < classInfo().getFields().size(); i++) {
            Field2 field = (Field2) classInfo().getFields().get(i);
            if (!hasData && !field.isObjectType()) {
                values.add(null);
            } else {
                // The value is read even when it is then discarded, so the reader moves past its
                // bytes.
                Object value = field.readValue(reader);
                if (!field.isObjectType() && !reader.getContext().isUsingIds()) {
                    values.add(null);
                } else {
                    values.add(value);
                }
            }
        }
    }

    protected void skipFieldValues() throws IOException {
        for (int i = 0; i < classInfo().getFields().size(); i++) {
            Field2 field = (Field2) classInfo().getFields().get(i);
            // This condition must match the one in describeClass. Primitive fields take no bytes
            // when hasData is false.
            if (hasData || field.isObjectType()) {
                field.skipValue(reader);
            }
        }
    }
}
