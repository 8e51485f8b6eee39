/*
 * Lists the kinds of heap items, each with a numeric code, a display name, a primitive flag and a
 * byte size per element. fromCode indexes the values array by code minus one and isArray compares
 * codes, so the codes must stay 1 to 11 in declaration order with the primitive arrays last.
 */
package com.zendeno.core.heap;

/**
 * Type of itemDump objects. Do not change the order.
 */
public enum HeapValueType {
	CONCRETE_CLASS(1, "java.lang.Class", true, 0),
	INSTANCE_OF_CLASS(2, "instance", false, 0),
	OBJECT_ARRAY(3, "<class>[]", false, 0),
	/**
	 * Element sizes are the byte widths of the Java primitive types; the three non-array kinds use
	 * 0.
	 */
	BOOLEAN_ARRAY(4, "boolean[]", true, 1),
	BYTE_ARRAY(5, "byte[]", true, 1),
	CHAR_ARRAY(6, "char[]", true, 2),
	SHORT_ARRAY(7, "short[]", true, 2),
	INT_ARRAY(8, "int[]", true, 4),
	LONG_ARRAY(9, "long[]", true, 8),
	FLOAT_ARRAY(10, "float[]", true, 4),
	DOUBLE_ARRAY(11, "double[]", true, 8);

	HeapValueType(int code, String typeName, boolean primitive, int elementSize) {
		this.code = code;
		this.typeName = typeName;
		this.primitive = primitive;
		this.elementSize = elementSize;
	}

	public static HeapValueType fromCode(int code) {
		// Example: fromCode(6) returns VALUES[5], CHAR_ARRAY; a code of 0 or above 11 throws
		// ArrayIndexOutOfBoundsException.
		return VALUES[code - 1];
	}

	public int getCode() {
		return code;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	/**
	 * @return true if type is a primitive array
	 */
	public boolean isArray() {
		// True for codes 4 to 11; OBJECT_ARRAY, code 3, is not counted.
		return code >= BOOLEAN_ARRAY.getCode();
	}

	public int getElementSize() {
		return elementSize;
	}

	/**
	 * Kept once because values() returns a new array on each call.
	 */
	private static HeapValueType[] VALUES = values();

	private int code, elementSize;
	private String typeName;
	private boolean primitive;
}
