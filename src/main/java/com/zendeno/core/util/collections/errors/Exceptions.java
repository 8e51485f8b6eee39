/*
 * Builds the exception messages for the collection classes. Every method is void yet always
 * throws, so a caller still needs its own return or further code after the call to satisfy the
 * compiler.
 */
package com.zendeno.core.util.collections.errors;

import java.util.NoSuchElementException;

/**
 * Throws the exceptions of the collection classes; every method throws.
 */
public class Exceptions {
	public static void invalidArgument(String name, String value) {
		throw new IllegalArgumentException("Illegal value of argument " + name + ": " + value);
	}

	public static void indexOutOfBounds(int index, int low, int high) {
		// For example, indexOutOfBounds(5, 0, 2) throws with the message "Index out of bounds: 5,
		// valid range: 0-2".
		throw new IndexOutOfBoundsException("Index out of bounds: " + index + ", valid range: " + low + "-" + high);
	}

	public static void nullArgument(String name) {
		throw new NullPointerException("Argument " + name + " cannot be null");
	}

	public static void negativeArgument(String name, String value) {
		throw new IllegalArgumentException("Argument " + name + " cannot be negative: " + value);
	}

	public static void nonPositiveArgument(String name, String value) {
		throw new IllegalArgumentException("Argument " + name + " must be positive: " + value);
	}

	public static void noSuchElement() {
		throw new NoSuchElementException();
	}
}
