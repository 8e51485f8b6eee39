/*
 * Describes one field of a class in a heap snapshot: name, JVM type signature and defining class,
 * plus sample counters. The first character of the signature drives every value operation:
 * matching, reading, writing, default writing and sizing. References and arrays are carried as
 * ids. Signatures come from a stream or from the numeric type codes below, which signatureFor maps
 * to descriptor characters.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Field2 implements SnapshotSerializable {
    /**
     * Type codes as stored in the stream; signatureFor turns each into a one-character descriptor.
     */
    public static final int OBJECT_TYPE = 2;
    public static final int BOOLEAN_TYPE = 4;
    public static final int CHAR_TYPE = 5;
    public static final int FLOAT_TYPE = 6;
    public static final int DOUBLE_TYPE = 7;
    public static final int BYTE_TYPE = 8;
    public static final int SHORT_TYPE = 9;
    public static final int INT_TYPE = 10;
    public static final int LONG_TYPE = 11;

    private String name;
    private String signature;
    private ClassData definingClass;
    /**
     * Set only by updateReferentFlag; stays false for fields made with the one-argument
     * constructor.
     */
    private boolean isReferent;
    /**
     * Sample counters for getHitPercent; resetCounts zeroes both.
     */
    private int totalCount;
    private int hitCount;

    public Field2(ClassData definingClass) {
        this.definingClass = definingClass;
    }

    /**
     * Reads only name and signature, matching what writeTo writes.
     */
    public Field2(ClassData definingClass, DataInput dis) throws IOException {
        this.definingClass = definingClass;
        name = dis.readUTF();
        signature = dis.readUTF();
        updateReferentFlag();
    }

    public Field2(ClassData definingClass, String name, int primitiveType) {
        this.definingClass = definingClass;
        this.name = name;
        signature = signatureFor(primitiveType);
        updateReferentFlag();
    }

    /**
     * True only for the field named "referent" declared in java.lang.ref.Reference. It must run
     * after name is set, which is why each loading path calls it last.
     */
    private void updateReferentFlag() {
        isReferent = definingClass != null
                && definingClass.getName().equals("java.lang.ref.Reference")
                && name.equals("referent");
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ClassData getDefiningClass() {
        return definingClass;
    }

    public void resetCounts() {
        totalCount = 0;
        hitCount = 0;
    }

    public void recordSample(boolean hit) {
        ++totalCount;
        if (hit) {
            ++hitCount;
        }
    }

    /**
     * Integer division truncates: 2 hits out of 3 samples gives 66. With no samples it returns 0
     * instead of dividing by zero.
     */
    public int getHitPercent() {
        return totalCount == 0 ? 0 : hitCount * 100 / totalCount;
    }

    public int getHitCount() {
        return hitCount;
    }

    @Override
    public void write(ProfilingDataOutput out, int snapshotVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Stream order is name, signature, type byte, then an int that is read only to advance past
     * it. An empty signature is rebuilt from the type byte, for example 10 becomes "I".
     */
    @Override
    public void read(DataReader in, int snapshotVersion) throws IOException {
        name = in.readUTF();
        signature = in.readUTF();
        byte primitiveType = in.readByte();
        if (signature == null || signature.length() == 0) {
            signature = signatureFor(primitiveType);
        }
        in.readInt(); // value not used
        updateReferentFlag();
    }

    /**
     * Writes only name and signature, so the output pairs with the DataInput constructor, not with
     * read.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    private String signatureFor(int primitiveType) {
        switch (primitiveType) {
            // Only the leading 'L' matters to the methods below; no class name follows.
            case OBJECT_TYPE:  return "L;";
            case BOOLEAN_TYPE: return "Z";
            case CHAR_TYPE:    return "C";
            case FLOAT_TYPE:   return "F";
            case DOUBLE_TYPE:  return "D";
            case BYTE_TYPE:    return "B";
            case SHORT_TYPE:   return "S";
            case INT_TYPE:     return "I";
            case LONG_TYPE:    return "J";
            default:           return null;
        }
    }

    public boolean isObjectType() {
        char c = signature.charAt(0);
        return c == 'L' || c == '[';
    }

    /**
     * Reference and array fields expect a Long, because their values are object ids. Any other
     * leading character throws IOException.
     */
    public boolean matchesType(Object value) throws IOException {
        switch (signature.charAt(0)) {
            case 'B':  return value instanceof Byte;
            case 'C':  return value instanceof Character;
            case 'D':  return value instanceof Double;
            case 'F':  return value instanceof Float;
            case 'I':  return value instanceof Integer;
            case 'J':  return value instanceof Long;
            case 'L':  return value instanceof Long;
            case '[':  return value instanceof Long;
            case 'S':  return value instanceof Short;
            case 'Z':  return value instanceof Boolean;
        }

        throw new IOException("unknown data type " + signature.charAt(0));
    }

    /**
     * A null value writes the type default instead. A value of the wrong boxed type fails the
     * cast, so matchesType can be checked first.
     */
    public void writeValue(ProfilingDataOutput out, Object value) throws IOException {
        if (value == null) {
            writeDefault(out);
            return;
        }

        switch (signature.charAt(0)) {
            case 'B':  out.writeByte((Byte) value);     return;
            case 'C':  out.writeChar((Character) value);return;
            case 'D':  out.writeDouble((Double) value); return;
            case 'F':  out.writeFloat((Float) value);   return;
            case 'I':  out.writeInt((Integer) value);   return;
            case 'J':  out.writeLong((Long) value);     return;
            case 'L':  out.writeId((Long) value);    return;
            case '[':  out.writeId((Long) value);    return;
            case 'S':  out.writeShort((Short) value);   return;
            case 'Z':  out.writeBoolean((Boolean) value);return;
        }

        throw new IOException("unknown data type " + signature.charAt(0));
    }

    public Object readValue(DataReader sdis) throws IOException {
        switch (signature.charAt(0)) {
            case 'B':  return sdis.readByte();
            case 'C':  return sdis.readChar();
            case 'D':  return sdis.readDouble();
            case 'F':  return sdis.readFloat();
            case 'I':  return sdis.readInt();
            case 'J':  return sdis.readLong();
            case 'L':  return sdis.readId();
            case '[':  return sdis.readId();
            case 'S':  return sdis.readShort();
            case 'Z':  return sdis.readBoolean();
        }

        throw new IOException("unknown data type");
    }

    /**
     * Skips exactly getValueSize bytes, taking the id width from the reader so reference fields
     * skip one id.
     */
    public void skipValue(DataReader sdis) throws IOException {
        sdis.skipBytes(getValueSize(sdis.getIdSize()));
    }

    public boolean isReferent() {
        return isReferent;
    }

    /**
     * Determines the size of this field in bytes when serialized as a binary data value.
     * @param pointerSize the pointer size in bytes
     * @return the serialized size in bytes
     */
    public int getValueSize(int pointerSize) {
        switch (signature.charAt(0)) {
            case 'B':  // java.lang.Byte
            case 'Z':  // java.lang.Boolean
                return 1;

            case 'C':  // java.lang.Character
            case 'S':  // java.lang.Short
                return 2;

            case 'D':  // java.lang.Double
            case 'J':  // java.lang.Long
                return 8;

            case 'F':  // java.lang.Float
            case 'I':  // java.lang.Integer
                return 4;

            // References take the pointer size, for example 8 bytes when ids are 8 bytes wide.
            case 'L':
            case '[':
                return pointerSize;

            // Throws a RuntimeException here, where the other switches throw IOException.
            default:
                throw new RuntimeException("unknown data type");
        }
    }

    @Override
    public String toString() {
        return "Field{" +
                "definingClass=" + definingClass +
                ", signature='" + signature + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Field2 field2 = (Field2) o;

        // Equality uses definingClass, name and signature only; counters and the referent flag are
        // ignored, matching hashCode.
        if (definingClass != null ? !definingClass.equals(field2.definingClass) : field2.definingClass != null) {
            return false;
        }
        if (name != null ? !name.equals(field2.name) : field2.name != null) return false;
        if (signature != null ? !signature.equals(field2.signature) : field2.signature != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + (definingClass != null ? definingClass.hashCode() : 0);
        return result;
    }

    /**
     * Writes zero or false for primitives and id -1 for references and arrays.
     */
    public void writeDefault(ProfilingDataOutput pdo) throws IOException {
        switch (signature.charAt(0)) {
            case 'B':  pdo.writeByte(0);    return;
            case 'C':  pdo.writeChar(0);    return;
            case 'D':  pdo.writeDouble(0);  return;
            case 'F':  pdo.writeFloat(0);   return;
            case 'I':  pdo.writeInt(0);     return;
            case 'J':  pdo.writeLong(0);    return;
            case 'L':  pdo.writeId(-1L); return;
            case '[':  pdo.writeId(-1L); return;
            case 'S':  pdo.writeShort(0);   return;
            case 'Z':  pdo.writeBoolean(false); return;
        }

        throw new IOException("unknown data type " + signature.charAt(0));
    }
}
