/*
 * Declares a single flush operation that takes no arguments and returns nothing.
 */
package com.zendeno.core.util;

public interface Disposable {
	void flush();
}
