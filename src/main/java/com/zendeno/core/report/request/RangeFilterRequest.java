/*
 * Appends a start index, an end index, an optional CallTreeNode filter and an optional list of
 * conditions after the RecordRequest payload.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.CallTreeNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class RangeFilterRequest extends RecordRequest {

  private int startIndex;
  private int endIndex;
  private CallTreeNode filter;
  /**
   * Package-private, unlike the other fields, so classes in this package can reach it directly.
   */
  List<CallTreeNode.CallTreeNodeItem> conditions;

  public RangeFilterRequest(int kind, int limit, int startIndex, int endIndex, CallTreeNode filter, List<CallTreeNode.CallTreeNodeItem> conditions) {
    super(kind, limit);
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.filter = filter;
    this.conditions = conditions;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    super.write(output, kind);
    output.writeInt(startIndex);
    output.writeInt(endIndex);
    // A missing filter is written as a single zero byte and missing conditions as a zero short
    // count, so both fields are always present in the output.
    if (filter == null) output.writeByte(0);
    else filter.writeTo(output);
    if (conditions == null) output.writeShort(0);
    else {
      output.writeShort(conditions.size());
      for (Iterator<CallTreeNode.CallTreeNodeItem> it = conditions.iterator(); it.hasNext();) it.next().writeTo(output);
    }
  }

}
