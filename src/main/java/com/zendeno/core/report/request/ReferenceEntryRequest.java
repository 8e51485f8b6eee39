/*
 * Writes a heap item reference as its handle, the code of the item's value type, and the address
 * from the item's info, with both longs in compact form. The item must be non-null when write
 * runs.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.HeapItem;

import java.io.IOException;

public class ReferenceEntryRequest implements SnapshotSerializable {

  private HeapItem entry;
  private long handle;

  public ReferenceEntryRequest(HeapItem entry, long handle) {
    this.entry = entry;
    this.handle = handle;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    output.writeCompactLong(handle);
    output.writeInt(entry.getValueType().getCode());
    output.writeCompactLong(entry.getInfo().getAddress());
  }

}
