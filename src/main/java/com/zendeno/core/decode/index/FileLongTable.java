/*
 * Read-only 8-byte-key table over a file saved by AddressIndex.openFile. Its slot count comes from
 * the file length, and LongTable's probing reads keys and values through the file.
 */
package com.zendeno.core.decode.index;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileLongTable extends LongTable {
  private final FileBackedReader fileReader;

  public FileLongTable(File file, boolean deleteOnClose) throws FileNotFoundException {
    super(true, file.length());
    this.fileReader = new FileBackedReader(file, deleteOnClose);
  }

  @Override
  public void flush() {
    super.flush();
    fileReader.flush();
  }

  @Override
  protected long readKey(long i) throws IOException {
    // 12-byte stride: slot 5's key is at byte 60 and its value at 68.
    long position = i *(entrySize + 4);
    return fileReader.readLong(position);
  }

  @Override
  protected int readSlot(long i) throws IOException {
    final long position2 = i *(entrySize + 4) + entrySize;
    return fileReader.readInt(position2);
  }


  /**
   * Always throws UnsupportedOperationException
   */
  @Override
  public void put(long key, int index) {
    throw new UnsupportedOperationException();
  }
}
