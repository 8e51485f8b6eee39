package com.zendeno.api.platform.parameters;

import com.zendeno.core.heap.HeapValueType;

/**
 * Array type for querying object information.
 */
public enum ArrayType {
    OBJECT_ARRAY(HeapValueType.OBJECT_ARRAY), BOOLEAN_ARRAY(HeapValueType.BOOLEAN_ARRAY), BYTE_ARRAY(
            HeapValueType.BYTE_ARRAY), CHAR_ARRAY(HeapValueType.CHAR_ARRAY), SHORT_ARRAY(HeapValueType.SHORT_ARRAY), INT_ARRAY(
            HeapValueType.INT_ARRAY), LONG_ARRAY(HeapValueType.LONG_ARRAY), FLOAT_ARRAY(HeapValueType.FLOAT_ARRAY), DOUBLE_ARRAY(
            HeapValueType.DOUBLE_ARRAY);

    /**
     * The heap value type for the array type.
     */
    private HeapValueType value;

    /**
     * Value constructor.
     *
     * @param value
     *            the value.
     */
    ArrayType(HeapValueType value) {
        this.value = value;
    }

    /**
     * Returns the identifier of this array type for the core API.
     *
     * @return the identifier.
     */
    public int getId() {
        // The id is the wrapped HeapValueType's code, not the ordinal.
        return value.getCode();
    }

    /**
     * Returns an array type by its identifier.
     *
     * @param id
     *            the identifier.
     * @return the array type.
     * @throws AssertionError
     *             if there is no array type with the given identifier.
     */
    public static ArrayType getById(int id) {
        // Linear search in declaration order, so if two types shared a code the first would win.
        for (ArrayType type : ArrayType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An AssertionError is thrown whether or not assertions are enabled. Callers catching
        // Exception will not see it.
        throw new AssertionError("no array type with id " + id + " found");
    }

}
