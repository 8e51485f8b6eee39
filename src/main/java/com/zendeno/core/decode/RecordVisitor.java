package com.zendeno.core.decode;

import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;

import java.io.IOException;

/**
 * Receives the values of records while they are read.
 */
public abstract class RecordVisitor {
  /**
   * @param instanceWriter
   *          instance writer
   * @param size
   *          size value of the entry
   * @param isWeak
   *          flag of the entry
   * @param position
   *          position of the entry
   */
  public abstract void writeEntry(final HeapItem instanceWriter, final long size, final boolean isWeak, final int position) throws IOException;

  /**
   * Decides if a custom writer wants to take part at all. It is called for
   * each record that is read, so the implementation must be fast.
   *
   * @param type
   *          record type
   * @return whether this visitor handles records of the given type
   */
  public abstract boolean accepts(final HeapValueType type);

  /**
   * @param instanceWriter
   * @param position
   */
  public abstract void writeValue(final HeapItem instanceWriter, final int position) throws IOException;

  /**
   * Handles a field value block. The default behavior is to skip the block.
   * 
   * @param instanceWriter
   *          the top-level instance
   * @param reader
   *          input stream to read or skip
   * @param fieldInfo
   *          block to be skipped
   * @param index
   *          position inside the field values
   */
  public void writeBlock(final HeapItem instanceWriter, final AbstractDataReader reader, Field2 fieldInfo, int index) throws IOException {
    // Skipping keeps the reader positioned at the next field even when the visitor ignores the
    // value.
    fieldInfo.skipValue(reader);
  }

  /**
   * Handles chunks of primitive data. The default behavior is to skip
   * count times the element size.
   * 
   * @param instanceIndex
   *          provides the element size
   * @param reader
   *          input stream to read or skip
   * @param count
   *          number of data items inside the chunk
   */
  public void writeChunks(InstanceObject instanceIndex, AbstractDataReader reader, int count) throws IOException {
    // The product is computed in long, so a large count times the element size does not overflow
    // int.
    reader.skipPosition((long) instanceIndex.getElementSize() * count);
  }
}
