/*
 * Parses a dump record made of an id, a serial, a superclass id, a class loader reference, further
 * ids, a size, then a constant pool, static fields and instance field descriptors, and attaches
 * what it learns to a ClassRecord. load records the reader position in offset after the fixed
 * header. With no visitor it fills the ClassRecord's field lists once, and otherwise it passes
 * references to the visitor. readItemData later walks the same sections to collect static values
 * and constant-pool object references, and it depends on the static field list that
 * readFieldValues built in record order.
 */
package com.zendeno.core.heap.records;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.hprof.HprofUtil;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassLoaderRef;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.ValueRecord;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceRecord extends ClassDump {

    public InstanceRecord(ObjectLookup<ClassData> classLookup) {
        super(classLookup);

        classLoaderRef = new ClassLoaderRef();
    }

    public InstanceRecord() {
        this(null);
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode scanMode,
                     RecordVisitor visitor, boolean onlyClasses, RecordReader.ReadHeader header) throws IOException {
        reader = session.getHeapIndex();

        // object id
        if (scanMode.isWithId()) {
            // The raw id is converted to a session-local address, and the same value is stored in
            // both id fields.
            objectId = session.toLocalAddress(reader.readPointer());
            objectId2 = objectId;
        } else {
            // In this mode ids are skipped using the dump's id size rather than the reader's
            // pointer size.
            reader.skipBytes(session.getDumpIdSize());
        }

        // skip 4 bytes stack trace serial number
        reader.skipBytes(4);

        // The superclass pointer is stored on the ClassRecord returned by describeClass, not on
        // this object.
        if (scanMode.isWithId()) {
            // superclass id
            ClassRecord c = describeClass();
            c.setSuperclassId(reader.readPointer());

            classLoaderRef.read(reader, session.getIdSize());
        } else {
            reader.skipBytes(session.getDumpIdSize());
            classLoaderRef.skipId(session.getHeapIndex());
        }

        // skip remaining ids and the instance size
        reader.skipBytes(reader.getPointerSize() * 4 + 4);

        // set data offset into reader
        offset = reader.getPosition();
        dataLoaded = false;
        // Without a visitor the session is cast to HprofSnapshot, so in that mode it has to be
        // one.
        if (visitor == null) {
            // read field descriptors
            readFieldValues((HprofSnapshot) session);
        } else {
            visitReferences(visitor);
        }

        recordOffset = 10 * 32;
    }

    public ClassRecord describeClass() {
        return (ClassRecord) super.getInfo();
    }

    /**
     * Each entry is a fixed-width name or index, a type byte, and a value whose size
     * HprofUtil.typeSize gives. For example, three int entries with pointerSize 2 take 3 × (2 + 1
     * + 4) = 21 bytes after the count.
     */
    private void skipFieldEntries(int pointerSize) throws IOException {
        int count = reader.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // skip name
            reader.skipBytes(pointerSize);

            // skip value
            int type = reader.readUnsignedByte();
            reader.skipBytes(HprofUtil.typeSize(type, reader));
        }
    }

    private void readFieldValues(HprofSnapshot hprofSnapshot) throws IOException {
        // The constant pool entries start with a 2-byte index, which is why 2 is passed here in
        // place of the pointer size.
        skipFieldEntries(2);

        // retrieve class location
        ClassRecord classData2 = describeClass();

        // retrieve fields
        if (classData2 == null || classData2.isHasFieldData()) {
            // When the class already has field data, or no class is known, the static fields (with
            // their values) and the instance descriptors are skipped. Each descriptor is an id and
            // a type byte, so three descriptors with 8-byte ids take 27 bytes.
            skipFieldEntries(reader.getPointerSize());

            int count = reader.readUnsignedShort();
            reader.skipBytes(count * (reader.getPointerSize() + 1));
        } else {
            String className = classData2.getName();

            // read static fields and skip their values
            int count = reader.readUnsignedShort();
            ArrayList<Field2> staticFields = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Member names are resolved from string ids and passed through the config's
                // mapMemberName with the class name and the flag true.
                String name = hprofSnapshot.getConfig().mapMemberName(className, true, hprofSnapshot.getString(reader.readPointer()));
                int type = reader.readUnsignedByte();
                Field2 field = new Field2(classData2, name, type);
                // Each static value is skipped so the reader reaches the next descriptor, and the
                // values themselves are read later in readItemData.
                field.skipValue(reader);
                staticFields.add(field);
            }

            // read instance fields
            count = reader.readUnsignedShort();
            ArrayList<Field2> instanceFields = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String name = hprofSnapshot.getConfig().mapMemberName(className, true, hprofSnapshot.getString(reader.readPointer()));
                int type = reader.readUnsignedByte();
                instanceFields.add(new Field2(classData2, name, type));
            }

            // setMembers ignores this call if field data was set in the meantime, and the class
            // name is also mapped through the config.
            classData2.setMembers(staticFields, instanceFields, hprofSnapshot.getConfig().deobfuscate(className));
        }
    }

    @Override
    protected void readItemData(DataReader reader2, int size) throws IOException {
        // Both lists are cleared so that repeated reads do not add duplicates.
        data.clear();
        fieldRefs.clear();

        // constant pool entries
        int count = reader.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            reader.skipBytes(2);
            int type = reader.readUnsignedByte();
            // Only constant-pool entries of type 2 are kept, as object references; any other type
            // is skipped by its size.
            if (type == 2) {
                // object reference
                ValueRecord fieldRef = new ValueRecord(reader.readPointer());

                fieldRefs.add(fieldRef);
            } else {
                reader.skipBytes(HprofUtil.typeSize(type, reader));
            }
        }

        // static field values
        ClassRecord classData2 = describeClass();
        count = reader.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            reader.skipBytes(reader.getPointerSize() + 1);
            // Values are matched to static fields by position, so this relies on the list having
            // been built in record order and already filled.
            Field2 field = classData2.getStaticFields().get(i);
            data.add(field.readValue(reader));
        }

        // skip instance field descriptors
        count = reader.readUnsignedShort();
        reader.skipBytes(count * (reader.getPointerSize() + 1));
    }

    /**
     * describeClass calls super.getInfo rather than this override, which keeps the two from
     * calling each other without end.
     */
    @Override
    public ClassData getInfo() {
        return describeClass();
    }
}
