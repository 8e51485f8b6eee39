/*
 * Identifies the class of a heap item by a value kind plus an object id, and derives a display
 * name from both through a class lookup, caching it. Names that start with "<unknown" are not kept
 * for good: getName recomputes them once a lookup can resolve the id. read and write exchange a
 * short kind code and an id; code 0 stands for a null kind, as written by writeNullEntry.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.protocol.session.SessionBase;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;

public class HeapItemClass implements SnapshotSerializable {
    protected HeapValueType kind;
    protected long objectId;
    private String cachedName;

    public HeapItemClass() {
    }

    /**
     * The Long is unboxed, so a null objectId throws NullPointerException.
     */
    public HeapItemClass(HeapValueType kind, Long objectId) {
        this.kind = kind;
        this.objectId = objectId;
    }

    /**
     * A null source leaves kind null and objectId 0.
     */
    public HeapItemClass(HeapItemClass other) {
        if (other != null) {
            this.kind = other.getValueType();
            this.objectId = other.getObjectId();
        }
    }

    public long getObjectId() {
        return objectId;
    }

    public HeapValueType getValueType() {
        return kind;
    }

    public void setKind(HeapValueType kind) {
        this.kind = kind;
    }

    public void setObjectId(Long value) {
        objectId = value;
    }

    /**
     * The connection must be a SessionBase, otherwise the cast throws ClassCastException.
     */
    public Descriptor getDescriptor(Connection connection) {
        return ((SessionBase) connection).descriptorForKind(kind, Long.valueOf(objectId));
    }

    /**
     * Recomputes when nothing is cached or the cached name is an "<unknown" placeholder. For
     * INSTANCE_OF_CLASS this happens only when a lookup is given; otherwise the cached value is
     * returned, possibly null.
     */
    public String getName(ObjectLookup<ClassData> lookupCache) {
        if ((cachedName == null || cachedName.startsWith("<unknown")) &&
                (kind != HeapValueType.INSTANCE_OF_CLASS || lookupCache != null)) {
            refreshName(lookupCache);
        }
        return cachedName;
    }

    public void refreshName(ObjectLookup<ClassData> lookupCache) {
        cachedName = computeName(lookupCache);
    }

    public void setCachedName(String name) {
        cachedName = name;
    }

    @Override
    public boolean equals(Object o) {
        // Kinds must match; for primitive kinds the object id is not compared at all.
        if (o instanceof HeapItemClass) {
            return ((HeapItemClass) o).kind == kind &&
                    (kind.isPrimitive() || ((HeapItemClass) o).objectId == objectId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int)(objectId ^ (objectId >>> 32));
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        out.writeShort(kind.getCode());
        out.writeId(objectId);
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        short code = in.readShort();
        // Code 0 maps to a null kind, pairing with writeNullEntry.
        kind = code == 0 ? null : HeapValueType.fromCode(code);
        objectId = in.readId();
    }

    public static void writeNullEntry(ProfilingDataOutput out) throws IOException {
        out.writeShort(0);
        out.writeId(0L);
    }

    private String computeName(ObjectLookup<ClassData> lookupCache) {
        switch (getValueType()) {
            case OBJECT_ARRAY:
                // An object array with id 0 gets a generic name without any lookup.
                if (objectId == 0) {
                    return "<class>[ ]";
                }
                ClassData cd2 = lookupCache.get(getObjectId());
                if (cd2 == null) {
                    return "<unknown class>[ ]";
                }
                return cd2.getArrayName();

            case INSTANCE_OF_CLASS:
                cd2 = lookupCache.get(getObjectId());
                // A class missing from the lookup yields "<unknown class>", which getName will
                // retry later.
                String classOrClassName = cd2 == null ? "<unknown class>" : cd2.getDisplayName();
                return classOrClassName;

            case BOOLEAN_ARRAY: return "boolean[ ]";
            case BYTE_ARRAY:    return "byte[ ]";
            case CHAR_ARRAY:    return "char[ ]";
            case DOUBLE_ARRAY:  return "double[ ]";
            case FLOAT_ARRAY:   return "float[ ]";
            case INT_ARRAY:     return "int[ ]";
            case LONG_ARRAY:    return "long[ ]";
            case SHORT_ARRAY:   return "short[ ]";
            case CONCRETE_CLASS: return "java.lang.Class";
            default:
                return "<unknown type>";
        }
    }

    /**
     * True for an instance whose resolved name is not java.lang.Class, or for an object array
     * whose element class id is found in the lookup.
     */
    public boolean hasNonNullTarget(ObjectLookup<ClassData> lookupCache) {
        return (getValueType() == HeapValueType.INSTANCE_OF_CLASS &&
                !getName(lookupCache).equals("java.lang.Class"))
                || (getValueType() == HeapValueType.OBJECT_ARRAY &&
                lookupCache.get(getObjectId()) != null);
    }

    @Override
    public String toString() {
        return "HeapItemClass{" +
                "type=" + kind +
                ", classId=" + objectId +
                ", cachedName='" + cachedName + '\'' +
                '}';
    }
}
