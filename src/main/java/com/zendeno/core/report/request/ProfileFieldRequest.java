/*
 * Adds a descending flag, a limit and a list of NamedReferenceClass fields to the kind and enabled
 * flag inherited from EnabledRequest; all of them are returned through getters as given.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.NamedReferenceClass;

import java.util.List;

public class ProfileFieldRequest extends EnabledRequest {

  private boolean descending;
  private List<NamedReferenceClass> fields;
  private int limit;

  public ProfileFieldRequest(int kind, boolean descending, int limit, List<NamedReferenceClass> fields, boolean enabled) {
    super(kind, enabled);
    this.descending = descending;
    this.limit = limit;
    this.fields = fields;
  }

  public boolean isDescending() {
    return descending;
  }

  public List<NamedReferenceClass> getFields() {
    return fields;
  }

  public int getLimit() {
    return limit;
  }

}
