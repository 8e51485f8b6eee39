package com.zendeno.core.report.request;

/**
 * Asks for the reference chains that lead from the GC roots to one object, answered by
 * query.ReferrerSearch. A limit of 0 means no limit.
 */
public class ReferenceQuery extends BaseRequest {
  /**
   * Boxed, but the constructor always sets it, so it is never null for an instance built here.
   */
  private Long objectId;
  private int limit;
  private boolean includeClassReferrers;
  /**
   * Adds the objects the target refers to, besides the chains leading to it.
   */
  private boolean includeReferents;
  private boolean applyFilter;

  public ReferenceQuery(long objectId, int limit, boolean includeClassReferrers, boolean includeReferents, boolean applyFilter) {
    // Set id 0: a reference query is not tied to an object set.
    super(0);
    this.objectId = objectId;
    this.limit = limit;
    this.includeClassReferrers = includeClassReferrers;
    this.includeReferents = includeReferents;
    this.applyFilter = applyFilter;
  }

  public Long getObjectId() {
    return objectId;
  }

  public int getLimit() {
    return limit;
  }

  public boolean isIncludeClassReferrers() {
    return includeClassReferrers;
  }

  public boolean isIncludeReferents() {
    return includeReferents;
  }

  public boolean isApplyFilter() {
    return applyFilter;
  }
}
