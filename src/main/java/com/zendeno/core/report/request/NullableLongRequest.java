/*
 * Holds a possibly null Long value with an ascending flag and an includeNull flag; the boxed type
 * lets a caller pass no value.
 */
package com.zendeno.core.report.request;

public class NullableLongRequest extends BaseRequest {

  private Long value;
  private boolean ascending;
  private boolean includeNull;

  public NullableLongRequest(int kind, Long value, boolean ascending, boolean includeNull) {
    super(kind);
    this.value = value;
    this.ascending = ascending;
    this.includeNull = includeNull;
  }

  public Long getValue() {
    return value;
  }

  public boolean isAscending() {
    return ascending;
  }

  public boolean isIncludeNull() {
    return includeNull;
  }
}
