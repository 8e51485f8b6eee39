/*
 * Wraps a single long value, which write emits with writeCompactLong; FilteredIdSetRequest extends
 * it.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class LongRequest implements SnapshotSerializable {

  private long value;

  public LongRequest(long value) {
    this.value = value;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    // The value is the only field written, so a subclass that adds fields must write them after
    // calling this method.
    output.writeCompactLong(value);
  }

  public long getValue() {
    return value;
  }

}
