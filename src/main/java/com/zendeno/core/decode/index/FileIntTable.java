/*
 * Serves lookups for a 4-byte-key table saved by AddressIndex.openFile. It takes its slot count
 * from the file length and reads keys and values from the file, so IntTable's probing runs
 * unchanged and flush only closes the file.
 */
package com.zendeno.core.decode.index;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only {@link IntTable} that reads its entries from a file written by
 * {@link AddressIndex#openFile(File)}.
 */
public class FileIntTable extends IntTable {
  private final FileBackedReader fileReader;

  public FileIntTable(File file, boolean deleteOnClose) throws FileNotFoundException {
    super(true, file.length());
    this.fileReader = new FileBackedReader(file, deleteOnClose);
  }

  @Override
  public void flush() {
    super.flush();
    fileReader.flush();
  }

  @Override
  protected int readKey(long i) throws IOException {
    // Same 8-byte stride as IntTable, so slot 5's key is at byte 40.
    long position = i *(entrySize + 4);
    return fileReader.readInt(position);
  }

  @Override
  protected int readSlot(long i) throws IOException {
    final long position = i *(entrySize + 4) + entrySize;
    return fileReader.readInt(position);
  }


  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public void put(long key, int index) {
    // Refusing writes also keeps findSlot away from IntTable's memory writeKey.
    throw new UnsupportedOperationException();
  }
}
