/*
 * Lists the eight Java primitive types, each with a display name, its keyword, an HPROF basic-type
 * code and the array kind holding its values.
 */
package com.zendeno.core.heap;

public enum PrimitiveType {

    BOOLEAN("Boolean", "boolean", 4, HeapValueType.BOOLEAN_ARRAY),
    BYTE("Byte", "byte", 8, HeapValueType.BYTE_ARRAY),
    CHAR("Character", "char", 5, HeapValueType.CHAR_ARRAY),
    DOUBLE("Double", "double", 7, HeapValueType.DOUBLE_ARRAY),
    FLOAT("Float", "float", 6, HeapValueType.FLOAT_ARRAY),
    INT("Integer", "int", 10, HeapValueType.INT_ARRAY),
    LONG("Long", "long", 11, HeapValueType.LONG_ARRAY),
    SHORT("Short", "short", 9, HeapValueType.SHORT_ARRAY);

    private String displayName, javaName;
    private int code;
    private HeapValueType arrayType;

    PrimitiveType(String displayName_, String javaName_, int code_, HeapValueType arrayType_) {
        this.displayName = displayName_;
        this.javaName = javaName_;
        this.code = code_;
        this.arrayType = arrayType_;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getJavaName() {
        return javaName;
    }

    /**
     * Array type for an HPROF basic-type code (4 to 11); other codes throw.
     */
    public static HeapValueType fromCode(int code) {
        // Linear scan over the eight constants; code 10 gives INT's array type.
        for (PrimitiveType type : values()) {
            if (type.code == code) {
                return type.arrayType;
            }
        }
        throw new IllegalArgumentException("unknown basic type " + code);
    }

    public int getCode() {
        return code;
    }

    public HeapValueType getArrayType() {
        return arrayType;
    }

    @Override
    public String toString() {
        // Shows the display name, such as "Integer" rather than "int".
        return displayName;
    }
}
