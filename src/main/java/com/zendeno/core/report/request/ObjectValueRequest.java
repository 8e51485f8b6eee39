/*
 * Writes a value-matching request. After the inherited groups it emits a numeric type code for the
 * first value, both values as text, the descriptor id, a position and a label. typeCode maps boxed
 * values and boxed arrays to fixed codes, with 0 for anything else. describeValue turns arrays
 * into text, so one string carries either a scalar or a list.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.recording.FilterMatchType;

import java.io.IOException;

public class ObjectValueRequest extends GroupedRequest {

  private Object first;
  private Object second;
  private FilterMatchType descriptor;
  private long position;
  private String label;

  public ObjectValueRequest(Object first, Object second, FilterMatchType descriptor, long position, String label) {
    this.first = first;
    this.second = second;
    this.descriptor = descriptor;
    this.position = position;
    this.label = label;
  }

  /**
   * The array form sets no second value, a position of 0 and no label, so write emits empty
   * strings for the second value and the label.
   */
  public ObjectValueRequest(Object[] first, FilterMatchType descriptor) {
    this(first, null, descriptor, 0, null);
  }

  private int typeCode(Object a) {
    // Each check accepts both the scalar and its boxed array, so 5L and new Long[]{5L} both give
    // 11; a String, or a primitive array such as long[], falls through to 0.
    if (a instanceof Long || a instanceof Long[]) return 11;
    if (a instanceof Integer || a instanceof Integer[]) return 10;
    if (a instanceof Short || a instanceof Short[]) return 9;
    if (a instanceof Byte || a instanceof Byte[]) return 8;
    if (a instanceof Float || a instanceof Float[]) return 6;
    if (a instanceof Double || a instanceof Double[]) return 7;
    if (a instanceof Character || a instanceof Character[]) return 5;
    if (a instanceof Boolean || a instanceof Boolean[]) return 4;
    return 0;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    super.write(output, kind);
    output.writeInt(typeCode(first));
    output.writeUTF(describeValue(first));
    output.writeUTF(describeValue(second));
    output.writeInt(descriptor.getId());
    output.writeCompactLong(position);
    // A null label is written as an empty string.
    output.writeUTF(label == null ? "" : label);
  }

  private String describeValue(Object a) {
    if (a == null) return "";
    // Character arrays are joined with no separator, so {'a','b'} gives "ab"; other object arrays
    // are joined with commas, so {1,2,3} gives "1,2,3".
    if (a instanceof Character[]) {
      StringBuilder sb = new StringBuilder();
      Character[] array = (Character[])a;
      for (int i = 0; i < array.length; ++i) sb.append(array[i]);
      return sb.toString();
    }
    if (a instanceof Object[]) {
      StringBuilder sb = new StringBuilder();
      Object[] array = (Object[])a;
      for (int i = 0; i < array.length; ++i) {
        sb.append(array[i]);
        if (i < array.length - 1) sb.append(',');
      }
      return sb.toString();
    } else {
      return a.toString();
    }
  }

}
