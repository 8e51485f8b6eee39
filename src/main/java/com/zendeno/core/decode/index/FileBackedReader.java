/*
 * Reads ints and longs at absolute file positions and turns the big-endian result of
 * RandomAccessFile into native byte order. On flush it closes the file and removes it if asked.
 */
package com.zendeno.core.decode.index;

import com.zendeno.core.util.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Reads native-order ints and longs from a file.
 */
public class FileBackedReader implements Disposable {
  private final File file;
  private final boolean deleteOnClose;
  private final RandomAccessFile reader;
  private final boolean littleEndian;

  public FileBackedReader(File file, boolean deleteOnClose) throws FileNotFoundException {
    this.file = file;
    this.deleteOnClose = deleteOnClose;
    this.reader = new RandomAccessFile(file, "r");
    // On little-endian machines each value read is byte-reversed; on big-endian ones it is used as
    // read.
    littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
  }

  @Override
  public void flush() {
    try {
      reader.close();
    } catch (IOException e) {
      // ignore
    }
    // If deletion fails now, the file is marked for removal at JVM exit; errors there are ignored
    // as well.
    if (deleteOnClose && file != null && file.isFile() && !file.delete()) {
      try {
        file.deleteOnExit();
      } catch (Exception ignored) {
        // ignore
      }
    }
  }

  /**
   * Synchronized because seek and read share one file pointer.
   */
  public synchronized int readInt(long position) throws IOException {
    reader.seek(position);
    int i = reader.readInt();
    i = littleEndian ? Integer.reverseBytes(i) : i;
    return i;
  }

  public synchronized long readLong(long position) throws IOException {
    reader.seek(position);
    long l = reader.readLong();
    l = littleEndian ? Long.reverseBytes(l) : l;
    return l;
  }
}
