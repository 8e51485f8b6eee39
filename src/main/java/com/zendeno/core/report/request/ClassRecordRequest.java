/*
 * Holds a request kind and a list of IntPair records, returned unchanged; it adds no serialization
 * of its own.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.IntPair;

import java.util.List;

public class ClassRecordRequest extends BaseRequest {

  private List<IntPair> records;

  public ClassRecordRequest(int kind, List<IntPair> records) {
    super(kind);
    this.records = records;
  }

  public List<IntPair> getRecords() {
    return records;
  }

}
