/*
 * Holds a request kind and two collections of long ids, source and target, stored as passed and
 * returned by getters; write is inherited from BaseRequest.
 */
package com.zendeno.core.report.request;

import java.util.Collection;

public class DualIdRequest extends BaseRequest {

  private Collection<Long> sourceIds;
  private Collection<Long> targetIds;

  public DualIdRequest(int kind, Collection<Long> sourceIds, Collection<Long> targetIds) {
    super(kind);
    this.sourceIds = sourceIds;
    this.targetIds = targetIds;
  }

  public Collection<Long> getTargetIds() {
    return targetIds;
  }

  public Collection<Long> getSourceIds() {
    return sourceIds;
  }

}
