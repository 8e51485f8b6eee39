package com.util.bean;

/**
 * String helpers for the bean classes.
 */
public class Strings {

	private Strings() {
	}

	/**
	 * Puts pad characters in front of value until it is length characters long. A longer value is
	 * returned unchanged.
	 */
	public static String padLeft(String value, char pad, int length) {
		StringBuilder buffer = new StringBuilder(length);
		// The loop starts at the value's length, so nothing is added once the value reaches
		// length. For example "7", '0', 3 gives "007".
		for (int i = value.length(); i < length; i++) {
			buffer.append(pad);
		}
		return buffer.append(value).toString();
	}
}
