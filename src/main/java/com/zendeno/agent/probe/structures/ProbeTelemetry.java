/*
 * Describes one telemetry line or a group of lines: type, index, name, unit, scale factor, an id
 * of zero or two characters, visibility and stacking. write and read use a fixed field order, with
 * the unit stored as the integer code given by unitToCode and codeToUnit; streams with a format
 * below 35 carry no id, visibility or stacking, which then keep their defaults. Equality and
 * hashing use only type, name, unit and factor. index and lineCount are transient and are not
 * written, so a read object has index 0 and line count 0 until lineCount is set.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeTelemetry {

    /**
     * These codes are what goes into the stream, so changing one breaks reading earlier data.
     */
    public final static int UNIT_PLAIN = 1;
    public final static int UNIT_PERCENT = 2;
    public final static int UNIT_BYTES = 3;
    public final static int UNIT_MICROSECONDS = 4;
    public final static int UNIT_PER_SECOND = 5;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    public static final int TYPE_FIFTH = 5;


    private int type;
    protected transient int index;
    private String name;
    private Unit unit;
    private float factor;

    /**
     * Stays empty when read from a stream older than format 35.
     */
    private String id = "";

    private boolean visible;
    private boolean stacked;

    /**
     * Lines shown for this telemetry: a group counts the telemetries added to it, a telemetry
     * outside any group is one line, one inside a group none. Not serialized; MetaDataImpl sets it.
     */
    private transient int lineCount;

    public ProbeTelemetry(int type, int index, String name, Unit unit, float factor, String id, boolean visible) {
        // Example: "" and "ab" are accepted, "abc" throws.
        if (id.length() != 0 && id.length() != 2) {
            throw new IllegalArgumentException("id must have length 0 or 2");
        }

        this.type = type;
        this.index = index;
        this.name = name;
        this.unit = unit;
        this.factor = factor;
        this.id = id;
        this.visible = visible;
    }

    /**
     * Used only by read, which fills the fields from the stream.
     */
    private ProbeTelemetry() {
    }

    public ProbeTelemetry(String name, boolean stacked, String id, boolean visible) {
        // A group is typeless, with index -1, plain unit and factor 1.
        this(TYPE_NONE, -1, name, Unit.PLAIN, 1.0f, id, visible);

        this.stacked = stacked;
    }

    public String getName() {
        return name;
    }

    public Unit getUnit() {
        return unit;
    }

    public float getFactor() {
        return factor;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isStacked() {
        return stacked;
    }

    public int getLineCount() {
        return lineCount;
    }

    void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    @Override
    public String toString() {
        return "TelemetryDescriptor{" +
                "type=" + type +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", unit=" + unit +
                ", factor=" + factor +
                ", stacked=" + stacked +
                ", id='" + id + '\'' +
                '}';
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(type);
        out.writeUTF(name);
        out.writeInt(unitToCode(unit));
        out.writeFloat(factor);
        out.writeUTF(id);
        out.writeBoolean(visible);
        out.writeBoolean(stacked);
    }

    public static ProbeTelemetry read(DataInput in, int format) throws IOException {
        ProbeTelemetry result = new ProbeTelemetry();
        result.type = in.readInt();
        result.name = in.readUTF();
        result.unit = codeToUnit(in.readInt());
        result.factor = in.readFloat();

        // Older formats end after the factor; id stays "", and visible and stacked stay false.
        if (format >= 35) {
            result.id = in.readUTF();
            result.visible = in.readBoolean();
            result.stacked = in.readBoolean();
        }
        return result;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public static int unitToCode(Unit unit) {
        if (unit == Unit.PLAIN) {
            return UNIT_PLAIN;
        } else if (unit == Unit.PERCENT) {
            return UNIT_PERCENT;
        } else if (unit == Unit.BYTES) {
            return UNIT_BYTES;
        } else if (unit == Unit.MICROSECONDS) {
            return UNIT_MICROSECONDS;
        } else if (unit == Unit.PER_SECOND) {
            return UNIT_PER_SECOND;
        }
        // A unit without a code throws instead of writing a code that codeToUnit could not read
        // back.
        throw new RuntimeException("unknown unit " + unit);
    }

    public static Unit codeToUnit(int val) {
        if (val == UNIT_PLAIN) {
            return Unit.PLAIN;
        } else if (val == UNIT_PERCENT) {
            return Unit.PERCENT;
        } else if (val == UNIT_BYTES) {
            return Unit.BYTES;
        } else if (val == UNIT_MICROSECONDS) {
            return Unit.MICROSECONDS;
        } else if (val == UNIT_PER_SECOND) {
            return Unit.PER_SECOND;
        }
        // An unknown code in the stream fails the read here.
        throw new RuntimeException("unknown unit " + val);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeTelemetry that = (ProbeTelemetry) o;

        // Float.compare treats NaN as equal to itself and tells 0.0f and -0.0f apart; id, visible
        // and stacked do not affect equality.
        if (Float.compare(that.factor, factor) != 0) return false;
        if (type != that.type) {
            return false;
        }
        if (!name.equals(that.name)) return false;
        if (!unit.equals(that.unit)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + name.hashCode();
        result = 31 * result + unit.hashCode();
        // Both zeros give 0 because != treats -0.0f as equal to +0.0f; equals tells them apart,
        // which is allowed because unequal objects may share a hash.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }
}
