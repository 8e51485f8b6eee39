/*
 * Writes a field-value query as a type-code byte, a sequence number and a short count of groups.
 * Each group is then written as its negated flag, a short count of values, and each TaggedRef
 * value.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.TaggedRef;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FieldValueRequest extends BaseRequest {

  private static final int TYPE_CODE = 4;
  private List<FieldValueGroup> groups;
  private int sequence;

  public FieldValueRequest(int kind, List<FieldValueGroup> groups, int sequence) {
    super(kind);
    this.groups = groups;
    this.sequence = sequence;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    output.writeByte(TYPE_CODE);
    output.writeInt(sequence);
    // A null group list is written as a count of zero, so the output has the same layout as an
    // empty list.
    if (groups == null) output.writeShort(0);
    else {
      output.writeShort(groups.size());
      for (Iterator<FieldValueGroup> it = groups.iterator(); it.hasNext();) {
        FieldValueGroup group = it.next();
        group.write(output, kind);
      }
    }
  }

  public static class FieldValueGroup {
    private List<TaggedRef> values;
    private boolean negated;

    public FieldValueGroup(List<TaggedRef> values, boolean negated) {
      this.values = values;
      this.negated = negated;
    }

    public void write(ProfilingDataOutput output, int kind) throws IOException {
      output.writeBoolean(negated);
      // values must not be null, because its size is written with no null check, unlike the outer
      // group list.
      output.writeShort(values.size());
      for (Iterator<TaggedRef> it = values.iterator(); it.hasNext();) {
        it.next().write(output, kind);
      }
    }

  }

}
