/*
 * Reads class records from the heap index. load reads the header, whose fields depend on the id
 * size and on the session's hide-system-classes and reachable-only flags. It then either skips the
 * rest or visits its references. readItemData loads the class loader, reference lists, value
 * records and static values into this object's lists. describeClass and skipFieldValues handle the
 * static values and are overridden by ClassDataReader.
 */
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
    /** Whether the record holds the values of primitive static fields. */
    protected boolean hasData;

    public InstanceDataReader() {
        super(null);
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode mode, RecordVisitor visitor, boolean slow, RecordReader.ReadHeader header) throws IOException {
        reader = session.getHeapIndex();
        // The first pointer is turned into a local address; the second is kept as stored.
        objectId = session.toLocalAddress(reader.readPointer());
        objectId2 = reader.readPointer();
        // With id size 41 or more, depth and recordSize are read only when their session flags are
        // set, and otherwise keep their previous values.
        if (session.getIdSize() >= 41) {
            if (session.isHideSystemClasses()) {
                depth = session.getIdForAddress(reader.readPointer());
            }
            recordOffset = reader.readInt();
            if (session.isReachableOnly()) {
                recordSize = reader.readInt();
            }
        } else {
            depth = session.getIdForAddress(reader.readPointer());
            recordOffset = reader.readInt();
            recordSize = reader.readInt();
        }
        // offset marks the start of the tail, and clearing dataLoaded records that the tail is not
        // yet in data.
        offset = reader.getPosition();
        dataLoaded = false;
        if (visitor == null) {
            skipTail();
        } else {
            visitReferences(visitor);
        }
    }

    private void skipTail() throws IOException {
        reader.skipBytes(reader.getPointerSize());
        // The static field count is read past; the class info keeps its own field list.
        reader.readInt();
        int referenceCount = reader.readInt();
        reader.skipBytes(referenceCount * reader.getPointerSize());
        while (reader.readBoolean()) {
            // Each entry after true is a pointer followed by a 4-byte int.
            reader.skipBytes(reader.getPointerSize() + 4);
        }
        hasData = reader.readBoolean();
        skipFieldValues();
    }

    @Override
    protected void readItemData(DataReader dataIn, int compatVersion) throws IOException {
        data.clear();
        fieldRefs.clear();
        arrayRefs.clear();
        classLoaderRef.read(dataIn, compatVersion);
        // The tail is read in the same order skipTail skips it, starting with the static field
        // count that is read past.
        reader.readInt();
        int referenceCount = reader.readInt();
        for (int j = 0; j < referenceCount; j++) {
            ObjectList objl = new ObjectList();
            objl.read(dataIn, compatVersion);
            arrayRefs.add(objl);
        }
        while (reader.readBoolean()) {
            ValueRecord vr = new ValueRecord();
            vr.read(dataIn, compatVersion);
            fieldRefs.add(vr);
        }
        hasData = reader.readBoolean();
        describeClass();
    }

    protected void describeClass() throws IOException {
        for (int i = 0; i < getInfo().getStaticFields().size(); i++) {
            Field2 field = (Field2) getInfo().getStaticFields().get(i);
            // A primitive static with no stored bytes gets null and nothing is read for it.
            if (!hasData && !field.isObjectType()) {
                data.add(null);
            } else {
                Object value = field.readValue(reader);
                // A primitive value is read to move past its bytes, but is stored as null unless
                // the context uses ids.
                if (!field.isObjectType() && !reader.getContext().isUsingIds()) {
                    data.add(null);
                } else {
                    data.add(value);
                }
            }
        }
    }

    protected void skipFieldValues() throws IOException {
        for (int i = 0; i < getInfo().getStaticFields().size(); i++) {
            Field2 field = (Field2) getInfo().getStaticFields().get(i);
            // Only fields whose bytes are present are skipped, the same rule describeClass uses.
            if (hasData || field.isObjectType()) {
                field.skipValue(reader);
            }
        }
    }
}
