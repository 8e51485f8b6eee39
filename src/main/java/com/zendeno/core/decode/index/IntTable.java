/*
 * Stores only the lower 32 bits of each key, in 8-byte slots of a 4-byte key and a 4-byte value.
 * findSlot walks a double-hashing sequence from probe until it meets the key or an empty slot, and
 * claims the empty slot on insert.
 */
package com.zendeno.core.decode.index;

import com.zendeno.core.memory.NativeMemory;

import java.io.IOException;

class IntTable extends AddressIndex {

  public IntTable(int size) {
    super(4, size);
  }

  protected IntTable(boolean fileTable, long capacityBytes) {
    super(fileTable, capacityBytes, 4);
  }

  @Override
  protected int findSlot(long l, boolean isGet) throws IOException {
    // The cache applies only to gets; inserts always probe so a missing key gets written.
    if (isGet && l == lastKey) {
      return lastResult;
    }

    lastKey = l;
    int key = (int) l; // only the lower 32 bits are stored
    // Keys that share their lower 32 bits resolve to the same slot.
    int i0, i = i0 = probe(key, 0);
    for (int j = 1;; j++) {
      int k2 = readKey(i);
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

  private int probe(int k, long j) {
    // Clearing the sign bit keeps both remainders non-negative.
    int h = hash(k) & (Integer.MAX_VALUE);
    int h2 = h % slotCount;
    // The step 1 + h % (m-2) lies in 1..m-2, and with a prime slot count the sequence visits every
    // slot before returning to h2; for m=7 and h=12, the start is 5, the step is 3, and the next
    // slots are 1, 4, 0.
    int i = (int) ((h2 + j * (1 + h % (slotCount - 2))) % slotCount);
    // Coming back to h2 means all slots were probed, so inserts and lookups both throw here.
    if (j > 0 && i == h2) {
      throw new RuntimeException("map is full " + "h2: " + (h % (slotCount - 2)) + ", i: " + i + ", m: " + slotCount);
    }
    return i;
  }

  protected int readKey(long i) throws IOException {
    // Keys sit at the start of each slot, with a stride of 8.
    final long offset = i * 8;
    if (checkBounds) {
      if (offset < 0) {
        throw new IllegalArgumentException("offset: " + offset);
      }
      if (offset > capacityBytes - 4) {
        throw new IllegalArgumentException("offset: " + offset + " > " + (capacityBytes - 4) + ", " + i + ", " + slotCount + ", " + entrySize);
      }
    }
    return NativeMemory.getInt(baseAddress + offset);
  }

  private void writeKey(long i, int value) {
    final long offset = i * 8;
    if (checkBounds) {
      if (offset < 0) {
        throw new IllegalArgumentException("offset: " + offset);
      }
      if (offset > capacityBytes - 4) {
        throw new IllegalArgumentException("offset: " + offset + " > " + (capacityBytes - 4) + ", " + i + ", " + slotCount + ", " + entrySize);
      }
    }
    NativeMemory.putInt(baseAddress + offset, value);
  }
}
