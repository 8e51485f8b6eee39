/*
 * Holds an index, a SortOrder item and a reverse flag for a request kind; unlike ItemCountRequest
 * it has no shorthand constructor.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.SortOrder;

public class ItemIndexRequest extends BaseRequest {

  private int index;
  private SortOrder item;
  private boolean reverse;

  public ItemIndexRequest(int kind, int index, SortOrder item, boolean reverse) {
    super(kind);
    this.index = index;
    this.item = item;
    this.reverse = reverse;
  }

  public SortOrder getItem() {
    return item;
  }

  public int getIndex() {
    return index;
  }

  public boolean isReverse() {
    return reverse;
  }

}
