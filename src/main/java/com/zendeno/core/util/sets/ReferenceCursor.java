/*
 * Adds to IntCollection an insert that, unlike add, returns nothing.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;

public interface ReferenceCursor extends IntCollection {
	void insert(int id);
}
