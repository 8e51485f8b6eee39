/*
 * Appends a name, the numeric id of a FilterMatchType descriptor, and an enabled flag after the
 * inherited group list.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.recording.FilterMatchType;

import java.io.IOException;

public class NamedDescriptorRequest extends GroupedRequest {

  private String name;
  private FilterMatchType descriptor;
  private boolean enabled;

  public NamedDescriptorRequest(String name, FilterMatchType descriptor, boolean enabled) {
    this.name = name;
    this.descriptor = descriptor;
    this.enabled = enabled;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    // Groups are written first, so the order is group count, groups, name, descriptor id, enabled.
    // descriptor must be non-null, because getId is called on it.
    super.write(output, kind);
    output.writeUTF(name);
    output.writeInt(descriptor.getId());
    output.writeBoolean(enabled);
  }
}
