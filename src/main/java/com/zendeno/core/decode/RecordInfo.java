/*
 * Describes a record through its value type, its class data, and its size, offset, length and
 * count figures.
 */
package com.zendeno.core.decode;

import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;

public interface RecordInfo {
  HeapValueType getValueType();
  ClassData getInfo();
  int getSize();
  long getOffset();
  long getLength();
  int getCount();
}
