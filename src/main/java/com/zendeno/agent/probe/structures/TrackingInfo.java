/*
 * Describes one tracking request as a list of descriptions, a probe object type and a value type,
 * with equals and hashCode over all three so that two instances with the same content are equal
 * and hash alike. write and read store the two enums as ordinals and the descriptions as a
 * length-prefixed list of strings. The no-argument constructor sets defaults that read then
 * overwrites.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * What is tracked for a probe: the values of one value type for the probe objects of one type
 * that have the given descriptions (hotspot or control object descriptions, or control object ids).
 */
public class TrackingInfo {

    /**
     * Defaults used until read or the three-argument constructor sets the real values.
     */
    private String[] descriptions = new String[0];
    private ProbeObjectType objectType = ProbeObjectType.HOTSPOT;
    private ProbeValueType valueType = ProbeValueType.COUNT;

    public TrackingInfo() {
    }

    public TrackingInfo(String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        this.descriptions = descriptions;
        this.objectType = objectType;
        this.valueType = valueType;
    }

    public String[] getDescriptions() {
        return descriptions;
    }

    public ProbeObjectType getObjectType() {
        return objectType;
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    /**
     * The field order must match read.
     */
    public void write(DataOutput out) throws IOException {
        // Enums are stored by ordinal, so a stream stays readable only as long as the constants of
        // ProbeObjectType and ProbeValueType keep their order.
        out.writeInt(objectType.ordinal());
        out.writeInt(getValueTypeIntValue(valueType));
        out.writeInt(descriptions.length);
        for (String description : descriptions) {
            out.writeUTF(description);
        }
    }

    public void read(DataInput in, int version) throws IOException {
        // Reverses write field by field; an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        objectType = ProbeObjectType.values()[in.readInt()];
        valueType = getValueTypeFromIntValue(in.readInt());
        descriptions = new String[in.readInt()];
        for (int i = 0; i < descriptions.length; i++) {
            descriptions[i] = in.readUTF();
        }
    }

    public static int getValueTypeIntValue(ProbeValueType valueType) {
        return valueType.ordinal();
    }

    public static ProbeValueType getValueTypeFromIntValue(int value) {
        return ProbeValueType.values()[value];
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackingInfo that = (TrackingInfo) o;

        // Descriptions are compared by content and order, so {"a","b"} and {"b","a"} are not
        // equal.
        return objectType == that.objectType && valueType == that.valueType && Arrays.equals(descriptions, that.descriptions);
    }

    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances produce equal
        // hash codes.
        int result = objectType.hashCode();
        result = 31 * result + valueType.hashCode();
        result = 31 * result + Arrays.hashCode(descriptions);
        return result;
    }

    public String toString() {
        return "TrackingInfo{" + objectType + ", " + valueType + ", " + Arrays.toString(descriptions) + '}';
    }
}
