/*
 * Holds a count, a SortOrder item and a reverse flag for a request kind.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.SortOrder;

public class ItemCountRequest extends BaseRequest {

  private int count;
  private SortOrder item;
  private boolean reverse;

  public ItemCountRequest(int kind, SortOrder item) {
    // The short form asks for a count of 1 with reverse set to true.
    this(kind, 1, item, true);
  }

  public ItemCountRequest(int kind, int count, SortOrder item, boolean reverse) {
    super(kind);
    this.count = count;
    this.item = item;
    this.reverse = reverse;
  }

  public SortOrder getItem() {
    return item;
  }

  public boolean isReverse() {
    return reverse;
  }

  public int getCount() {
    return count;
  }

}
