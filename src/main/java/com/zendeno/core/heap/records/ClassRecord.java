/*
 * Builds one class's metadata in one of three ways: from a class-dump header in the snapshot's
 * heap index, by copying another ClassData, or from the compact form that writeTo emits. writeTo
 * and the DataInput constructor must stay in step field for field: address as a long, the UTF
 * name, a count and entries for static fields, the same for instance fields, then the superclass
 * id. Field lists are filled only once, either by the DataInput constructor or by the first
 * setMembers call, after which hasFieldData blocks further changes.
 */
package com.zendeno.core.heap.records;

import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassRecord extends ClassData {

    /**
     * First int of the dump header, kept as read and returned by getDepth.
     */
    private int depth;

    public ClassRecord(HprofSnapshot hprofSnapshot, ObjectLookup<ClassData> classLookup) throws IOException {
        super(classLookup);

        // data reader
        AbstractDataReader dataInput = hprofSnapshot.getHeapIndex();

        // read dump header
        depth = dataInput.readInt();
        // The header is read strictly in order: the depth int, the address pointer, a 4-byte
        // serial, then the name pointer that is looked up in the snapshot's strings.
        address = dataInput.readPointer();

        // skip stack trace serial number
        dataInput.skipBytes(4);

        // read class name
        name = hprofSnapshot.getString(dataInput.readPointer()).replace('/', '.');

        // strip trailing semicolon
        if (name.endsWith(";")) {
            // Only one trailing ';' is removed, so "[Ljava/lang/String;" becomes
            // "[Ljava.lang.String".
            name = name.substring(0, name.length() - 1);
        }

        if (name.endsWith("[]")) {
            // Array names written in source form are turned into descriptor form, for example
            // "int[][]" into "[[I".
            name = typeFromName(name);
        }

        // determine class kind
        initClassFlag();

        // Runs after the name has reached its final form and after initClassFlag has been called.
        layout = new ClassSummary(getTypeKind(), address);
    }

    /**
     * Strips each "[]" suffix and counts them, maps the base name to a one-letter primitive code
     * or to "L" followed by the name, then adds one '[' per suffix, so "java.lang.String[]"
     * becomes "[Ljava.lang.String" with no trailing ';'.
     */
    private static String typeFromName(String typeName) {
        int i = 0;
        while (typeName.endsWith("[]")) {
            typeName = typeName.substring(0, typeName.length() - 2);
            i++;
        }

        String kind;
        switch(typeName) {
            // The default label is placed first, but a Java switch still checks every case label
            // before it falls back to default.
            default: kind = "L" + typeName; break;
            case "boolean": kind = "Z"; break;
            case "char": kind = "C"; break;
            case "byte": kind = "B"; break;
            case "short": kind = "S"; break;
            case "int": kind = "I"; break;
            case "long": kind = "J"; break;
            case "float": kind = "F"; break;
            case "double": kind = "D"; break;
        }

        for (int j = 0; j < i; j++) {
            kind = "[" + kind;
        }
        return kind;
    }

    public ClassRecord(ClassData source) {
        super(source);
    }

    public ClassRecord(DataInput reader, ObjectLookup<ClassData> classLookup) throws IOException {
        super(classLookup);
        address = reader.readLong();
        name = reader.readUTF();
        int count = reader.readInt();
        staticFields = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Field2 field = new Field2(this, reader);
            staticFields.add(field);
        }

        count = reader.readInt();
        instanceFields = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            instanceFields.add(new Field2(this, reader));
        }

        setSuperclassId(reader.readLong());
        // Field lists come from the stream, so a later setMembers call will not replace them.
        hasFieldData = true;
        initClassFlag();
    }

    /**
     * Applies only the first time field data is set; once hasFieldData is true, any later call is
     * ignored without error.
     */
    public void setMembers(ArrayList<Field2> staticFields, ArrayList<Field2> instanceFields, String className) {
        if (!hasFieldData) {
            this.staticFields = staticFields;
            this.instanceFields = instanceFields;
            name = className;
            hasFieldData = true;
        }
    }

    public void writeTo(DataOutput writer) throws IOException {
        writer.writeLong(address);
        writer.writeUTF(name);
        // A null list is written as a count of zero, so on reading back it becomes an empty list
        // rather than null.
        if (staticFields == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(staticFields.size());
            for (Field2 field : staticFields) {
                field.writeTo(writer);
            }
        }

        if (instanceFields == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(instanceFields.size());
            for (Field2 field : instanceFields) {
                field.writeTo(writer);
            }
        }

        Long superclassId = getSuperclassId();
        if (superclassId == null) {
            // A missing superclass is written as 0, and the DataInput constructor passes that 0 to
            // setSuperclassId.
            writer.writeLong(0);
        } else {
            writer.writeLong(superclassId);
        }
    }

    public int getDepth() {
        return depth;
    }
}
