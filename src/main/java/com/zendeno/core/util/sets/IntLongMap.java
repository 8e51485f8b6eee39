/*
 * Long-valued map over an IdTree used as an IntWorkList. Values are cast to int on the way in,
 * including the default passed to getOrDefault, so only their low 32 bits are kept. remove returns
 * the stored value, or 0, and then writes 0 under the key instead of deleting it.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.primitive.AbstractIntLongMap;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.lists.IntWorkList;

public class IntLongMap extends AbstractIntLongMap {
	
	private IntWorkList map = new IdTree();

	@Override
	public long get(int key) {
		return map.get(key);
	}
	
	@Override
	public long getOrDefault(int key, long defaultValue) {
		return map.getOrDefault(key, (int) defaultValue);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public long remove(int key) {
		long value = map.getOrDefault(key, 0);
		map.put(key, 0);
		return value;
	}

	@Override
	public void put(int key, long value) {
		map.put(key, (int) value);
	}

	@Override
	public void trim() {
		map.trim();
	}

}
