/*
 * Writes the RecordRequest payload for its kind and limit, then appends one boolean flag, which
 * makes the flag the last field written.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class FlaggedRecordRequest extends RecordRequest {

  private boolean flag;

  public FlaggedRecordRequest(int kind, int limit, boolean flag) {
    super(kind, limit);
    this.flag = flag;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    super.write(output, kind);
    output.writeBoolean(flag);
  }

}
