/*
 * Extends LongRequest with an enabled flag, a set of long ids, and a start and an end index, all
 * read back through getters. Both read and write throw UnsupportedOperationException. Unlike
 * LongRequest, this request is not written to the output; it only carries these values to code
 * that reads them directly.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;
import java.util.Set;

public class FilteredIdSetRequest extends LongRequest {

  private boolean enabled;
  private Set<Long> ids;
  private int startIndex;
  private int endIndex;

  public FilteredIdSetRequest(long value, boolean enabled, Set<Long> ids, int startIndex, int endIndex) {
    super(value);
    this.enabled = enabled;
    this.ids = ids;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Set<Long> getIds() {
    return ids;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

}
