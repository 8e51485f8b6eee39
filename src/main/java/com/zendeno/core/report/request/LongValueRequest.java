/*
 * Holds a long value for a request kind; unlike LongRequest, it adds no write of its own.
 */
package com.zendeno.core.report.request;

public class LongValueRequest extends BaseRequest {

  private long value;

  public LongValueRequest(int kind, long value) {
    super(kind);
    this.value = value;
  }

  public long getValue() {
    return value;
  }

}
