/*
 * Maps long keys to int values in an open-addressing table. Each slot holds a key of entrySize
 * bytes followed by a 4-byte value, so slot i starts at byte i*(entrySize+4). In memory the table
 * is zero-filled native memory, where a zero key marks an empty slot. Subclasses supply findSlot,
 * which finds or claims a key's slot, and put and get here read and write the value part. openFile
 * saves the memory to a file, frees it, and returns a file-backed table of the same key width.
 */
package com.zendeno.core.decode.index;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.nativearray.StoreFacade;
import com.zendeno.core.util.collections.hash.Primes;
import com.zendeno.core.util.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Open-addressing hash table in native memory that maps longs (addresses) to ints (indices).
 * The table can be saved to a file and reopened from it as a read-only table.
 */
public abstract class AddressIndex implements Disposable {
  /**
   * Set by the system property zendeno.checkAddressBounds; it is read once when the class loads.
   */
  protected static final boolean checkBounds = Boolean.getBoolean("zendeno.checkAddressBounds");

  /**
   * A key width of 4 gives the int-keyed table; any other value gives the 8-byte-keyed one.
   */
  public static AddressIndex create(int bits, int maxSize) {
    if (bits == 4) {
      return new IntTable(maxSize);
    }
    return new LongTable(maxSize);
  }

  /**
   * Makes the same width choice as create, but the table reads a saved file and refuses puts.
   */
  public static AddressIndex createFile(int bits, File maybeTmp, boolean deleteOnClose) throws FileNotFoundException {
    if (bits == 4) {
      return new FileIntTable(maybeTmp, deleteOnClose);
    }
    return new FileLongTable(maybeTmp, deleteOnClose);
  }

  /**
   * Start of the native block; 0 means no block is held, either after freeing or for a file-backed
   * table.
   */
  protected long baseAddress;
  protected final long capacityBytes;
  protected final int slotCount;
  protected final int entrySize;
  /**
   * One-entry cache of the last findSlot call, shared by puts and gets, so a get right after a put
   * or get of the same key skips probing.
   */
  protected long lastKey;
  protected int lastResult;

  protected abstract int findSlot(long key, boolean isGet) throws IOException;

  /**
   * Sizes a file-backed table from the saved byte count; no native memory is allocated here.
   */
  protected AddressIndex(boolean fileTable, long capacityBytes, int entrySize) {
    this.entrySize = entrySize;
    this.capacityBytes = capacityBytes;
    this.slotCount = (int) (capacityBytes / (entrySize + 4));
  }

  protected AddressIndex(int bits, int size) {
    entrySize = bits;
    // Sizes for a load of about 11/15 (a size of 1100 gives 1500 before Primes.nextPrime); a prime
    // count lets the probe step reach every slot.
    long slotCount = Primes.nextPrime(size * 15L / 11);
    if (slotCount > Integer.MAX_VALUE - 5L) {
      throw new RuntimeException("Instance count " + slotCount + " is too large. Please report this incident to support@vendor.example");
    }

    this.slotCount = (int) slotCount;
    // For example, 1511 slots of 8-byte keys take 1511*12 = 18132 bytes.
    capacityBytes = (long) this.slotCount *(entrySize + 4);
    // Zeroed memory makes every slot start empty, because findSlot treats a zero key as free.
    baseAddress = NativeMemory.allocateZeroed(capacityBytes);
  }

  /**
   * Frees the native block even when nothing was saved, so this table holds no memory afterwards.
   */
  private synchronized void saveTo(File writeTo) throws IOException {
    if (baseAddress > 0 && writeTo != null) {
      // saving the hash table to the writeTo file
      StoreFacade.save(writeTo, baseAddress, capacityBytes);
    }
    unmap();
  }

  /**
   * Frees the native block if the table was never flushed.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    flush();
  }

  @Override
  public void flush() {
    unmap();
  }


  /**
   * Synchronized, and zeroes baseAddress, so repeated flushes free the block only once.
   */
  private synchronized void unmap() {
    if (baseAddress != 0) {
      NativeMemory.free(baseAddress);
      baseAddress = 0;
    }
  }

  /**
   * @param key the key to insert
   * @param index index to map to
   */
  public void put(long key, int index) throws IOException {
    // With isGet false, findSlot inserts the key when it is absent, so put both adds and
    // overwrites.
    final int i = findSlot(key, false);
    if (i >= 0) {
      writeSlot(i, index);
    }
  }

  /**
   * @param key
   * @return the index entry for the specified key or -1 if there is no
   *         matching entry
   */
  public int get(long key) throws IOException {
    int i;
    // Key 0 is reported absent without probing because zero marks empty slots; this also keeps the
    // initial lastKey of 0 from giving a cached hit.
    if (key == 0 || (i = findSlot(key, true)) < 0) {
      return -1;
    }
    return readSlot(i);
  }

  protected int readSlot(long i) throws IOException {
    // The value sits after the key in its slot; slot 3 of an 8-byte-key table is read at 3*12+8 =
    // 44.
    final long offset = i *(entrySize + 4) + entrySize;
    // Checks that the 4 value bytes lie inside the block, only when the property is set.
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

  private void writeSlot(long i, int value) {
    final long offset = i *(entrySize + 4) + entrySize;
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

  /**
   * Mixes the high bits of k into the low ones so keys that differ mostly in upper bits still
   * spread across slots under the modulo in probe.
   */
  protected final int hash(final int k) {
    int h = k ^ (k >>> 20 ^ k >>> 12);
    return h ^ h >>> 7 ^ h >>> 4;
  }

  /**
   * After this call the current table has released its memory, so callers must switch to the
   * returned table.
   */
  public AddressIndex openFile(File staticDir) throws IOException {
    File writeTo;
    boolean deleteOnClose;
    // A given directory keeps the file under a fixed name; otherwise a temporary file is created
    // and deleted when the returned table is flushed.
    if (staticDir != null) {
      writeTo = new File(staticDir, "address.dat");
      deleteOnClose = false;
    } else {
      writeTo = File.createTempFile("address.dat", ".tmp", FileContentReader.getTempDirectory());
      deleteOnClose = true;
    }
    saveTo(writeTo);
    return AddressIndex.createFile(entrySize, writeTo, deleteOnClose);
  }
}
