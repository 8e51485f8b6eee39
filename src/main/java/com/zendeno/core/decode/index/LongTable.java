/*
 * Uses the same double hashing as IntTable but keeps full 8-byte keys, in 12-byte slots of key
 * then 4-byte value. A zero key marks an empty slot; findSlot claims it on insert and reports -1
 * on lookup.
 */
package com.zendeno.core.decode.index;

import com.zendeno.core.memory.NativeMemory;

import java.io.IOException;

/**
 * Address table with 8 byte keys in native memory.
 */
class LongTable extends AddressIndex {

  public LongTable(int size) {
    super(8, size);
  }

  protected LongTable(boolean fileTable, long capacityBytes) {
    super(fileTable, capacityBytes, 8);
  }

  @Override
  protected int findSlot(long key, boolean isGet) throws IOException {
    // The cache compares the full 64-bit key.
    if (isGet && key == lastKey) {
      return lastResult;
    }

    lastKey = key;
    int i0, i = i0 = probe(key, 0);
    for (int j = 1;; j++) {
      long k2 = readKey(i);
      if (k2 == key) {
        break;
      } else if (k2 == 0) { // spot empty
        if (isGet) {
          return lastResult = -1;
        }
        writeKey(i, key);
        break;
      } else if (isGet && i == i0 && j > 1) {
        return lastResult = -1;
      }
      i = probe(key, j);
    }
    return lastResult = i;
  }

  private int probe(long k, long j) {
    // Folding the upper 32 bits into the lower ones lets every key bit affect the slot; masking to
    // a non-negative long keeps the remainders non-negative.
    long h = hash((int) (k ^ (k >>> 32))) & (Long.MAX_VALUE);
    int h2 = (int) (h % slotCount);
    // For 11 slots and h=20, the start is 9 and the step is 1+20%9 = 3, giving slots 1, 4, 7.
    int i = (int) ((h2 + j * (1 + h % (slotCount - 2))) % slotCount);
    // Returning to the start after j>0 means a full cycle, so the table is full for inserts and
    // lookups alike.
    if (j > 0 && i == h2) {
      throw new RuntimeException("map is full " + "h2: " + (h % (slotCount - 2)) + ", i: " + i + ", m: " + slotCount);
    }
    return i;
  }

  private void writeKey(long i, long value) {
    // Keys start each 12-byte slot, so slot 2's key is at byte 24 and its value at 32.
    final long offset = i * 12;
    if (checkBounds) {
      if (offset < 0) {
        throw new IllegalArgumentException("offset: " + offset);
      }
      // The bound leaves room for the whole 8-byte key.
      if (offset > capacityBytes - 8) {
        throw new IllegalArgumentException("offset: " + offset + " > " + (capacityBytes - 8) + ", " + i + ", " + slotCount + ", " + entrySize);
      }
    }
    NativeMemory.putLong(baseAddress + offset, value);
  }

  protected long readKey(long i) throws IOException {
    final long offset = i * 12;
    if (checkBounds) {
      if (offset < 0) {
        throw new IllegalArgumentException("offset: " + offset);
      }
      if (offset > capacityBytes - 8) {
        throw new IllegalArgumentException("offset: " + offset + " > " + (capacityBytes - 8) + ", " + i + ", " + slotCount + ", " + entrySize);
      }
    }
    return NativeMemory.getLong(baseAddress + offset);
  }
}
