/*
 * Reads the primitive values of one heap object from the stream. Class metadata from the supplied
 * lookup tells it which fields to read when the object is a class or an instance.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ObjectValuesResponse extends ProfilingData {
    private ArrayList<Object> values;
    private ObjectLookup<ClassData> resolver;

    public ObjectValuesResponse(ObjectLookup<ClassData> lookup) {
        this.resolver = lookup;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // The leading long is read and discarded, which keeps the stream aligned with the fields
        // that follow.
        dataReader.readLongValue();
        HeapValueType heapValueTypeFromCode = HeapValueType.fromCode(dataReader.readInt());
        // The class is read on every call, but classData is used only in the class and instance
        // branch below.
        ClassData classData = this.resolver.get(dataReader.readLongValue());
        // A false flag leaves values null.
        if (dataReader.readBoolean()) {
            this.values = new ArrayList<>();
            // A concrete class reads its static fields, and an instance reads all of its fields.
            // Fields whose isObjectType is true are not read, so the stream must hold values only
            // for the remaining fields, in list order.
            if (heapValueTypeFromCode == HeapValueType.CONCRETE_CLASS || heapValueTypeFromCode == HeapValueType.INSTANCE_OF_CLASS) {
                ArrayList<Field2> arrayList;
                if (heapValueTypeFromCode == HeapValueType.CONCRETE_CLASS) {
                    arrayList = classData.getStaticFields();
                } else {
                    arrayList = classData.getAllFields();
                }
                Iterator<Field2> it = arrayList.iterator();
                while (it.hasNext()) {
                    Field2 next = it.next();
                    if (!next.isObjectType()) {
                        this.values.add(next.readValue(dataReader));
                    }
                }
            } else {
                // Any other kind is read as a counted run of values, with the count coming first.
                int readInt = dataReader.readInt();
                InstanceObject.readValues(dataReader, this.values, heapValueTypeFromCode, readInt);
            }
        }
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    public ArrayList<Object> getValues() {
        return this.values;
    }
}
