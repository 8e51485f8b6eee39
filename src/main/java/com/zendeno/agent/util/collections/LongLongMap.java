package com.zendeno.agent.util.collections;

/**
 * An open-addressing hash map from long to long, used to remap ids. An id with no entry maps to
 * 0, so 0 cannot be stored as a key.
 */
public class LongLongMap {
    private long[] keys = new long[16];
    private long[] values = new long[16];
    private int size;

    public void put(long key, long value) {
        // 0 marks a free slot, so key 0 is silently dropped and get(0) is always 0.
        if (key == 0) {
            return;
        }
        // The table is kept at most half full, so a probe always ends at a free slot.
        if ((size + 1) * 2 > keys.length) {
            // 16 slots hold 8 keys, and the 9th put doubles the table to 32. The check also runs
            // for a key already present, so overwriting can grow the table.
            rehash(keys.length * 2);
        }
        int slot = slot(keys, key);
        if (keys[slot] == 0) {
            keys[slot] = key;
            size++;
        }
        values[slot] = value;
    }

    /**
     * Returns the value of the key, or 0 if the key has none.
     */
    public long get(long key) {
        if (key == 0) {
            return 0;
        }
        int slot = slot(keys, key);
        // With no removal, a probe that reaches an empty slot proves the key is absent.
        return keys[slot] == key ? values[slot] : 0;
    }

    private static int slot(long[] table, long key) {
        // The mask only works while the capacity is a power of two, which doubling from 16 keeps.
        int mask = table.length - 1;
        int hash = Long.hashCode(key) * 0x9E3779B9;
        // Folding the high half into the low bits lets the mask see all bits of the hash.
        int slot = (hash ^ (hash >>> 16)) & mask;
        while (table[slot] != 0 && table[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void rehash(int capacity) {
        long[] oldKeys = keys;
        long[] oldValues = values;
        keys = new long[capacity];
        values = new long[capacity];
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] != 0) {
                int slot = slot(keys, oldKeys[i]);
                keys[slot] = oldKeys[i];
                values[slot] = oldValues[i];
            }
        }
    }
}
