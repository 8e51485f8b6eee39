/*
 * Holds a list of ClassSummary records and a sorted flag for a request kind; write is inherited
 * from BaseRequest.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.ClassSummary;

import java.util.List;

public class ObjectRecordRequest extends BaseRequest {

  private List<ClassSummary> records;
  private boolean sorted;

  public ObjectRecordRequest(int kind, List<ClassSummary> records, boolean sorted) {
    super(kind);
    this.records = records;
    this.sorted = sorted;
  }

  public List<ClassSummary> getRecords() {
    return records;
  }

  public boolean isSorted() {
    return sorted;
  }

}
