/*
 * Writes a query made of nested lists of TaggedRef fields: type code 6, a sequence number and a
 * matchAll flag, then the outer count, then for each inner list its own count and its refs.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.heap.TaggedRef;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class NestedFieldRequest extends BaseRequest {

  private static final int TYPE_CODE = 6;
  private List<List<TaggedRef>> fieldGroups;
  private int sequence;
  private boolean matchAll;

  public NestedFieldRequest(int kind, List<List<TaggedRef>> fieldGroups, int sequence, boolean matchAll) {
    super(kind);
    this.fieldGroups = fieldGroups;
    this.sequence = sequence;
    this.matchAll = matchAll;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    output.writeByte(TYPE_CODE);
    output.writeInt(sequence);
    output.writeBoolean(matchAll);
    // A null outer list writes a count of zero; inner lists must not be null, because their sizes
    // are written directly.
    if (fieldGroups == null) output.writeShort(0);
    else {
      output.writeShort(fieldGroups.size());
      for (Iterator<List<TaggedRef>> it = fieldGroups.iterator(); it.hasNext();) {
        List<TaggedRef> fieldList = it.next();
        // Each inner list carries its own count, so [[a,b],[c]] is written as 2, 2, a, b, 1, c.
        output.writeShort(fieldList.size());
        for (Iterator<TaggedRef> it2 = fieldList.iterator(); it2.hasNext();) {
          it2.next().write(output, kind);
        }
      }
    }
  }

}
