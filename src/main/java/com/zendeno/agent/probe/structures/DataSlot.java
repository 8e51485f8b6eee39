package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.DataType;

/**
 * One additional data value of a probe event or control object.
 */
public class DataSlot {

    private final DataType type;

    public DataSlot(DataType type) {
        this.type = type;
    }

    public DataType getType() {
        return type;
    }

    /**
     * The code written before a value: 2 object, 3 string, 4 interned string, 5 boolean, 6 int,
     * 7 long, 8 float, 9 double. 0 ends a list and 1 marks a skipped value.
     */
    public static int typeCode(DataType type) {
        // Example: the first DataType, ordinal 0, gets code 2, so the codes never collide with 0
        // or 1.
        return type.ordinal() + 2;
    }

    /**
     * Codes 0 and 1 have no type and must be handled before this call, since code - 2 would then
     * be a negative index.
     */
    public static DataType fromTypeCode(int code) {
        return DataType.values()[code - 2];
    }
}
