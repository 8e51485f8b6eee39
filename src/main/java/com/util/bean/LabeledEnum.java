/*
 * Contract for enums that expose a label and their full set of constants.
 */
package com.util.bean;

public interface LabeledEnum<E extends Enum<E>> {
	String getLabel();
	E[] getConstants();
}
