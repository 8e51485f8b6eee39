/*
 * Adds one fixed enabled flag to the request kind; ProfileFieldRequest extends it.
 */
package com.zendeno.core.report.request;

public class EnabledRequest extends BaseRequest {
  private boolean enabled;

  public EnabledRequest(int kind, boolean enabled) {
    super(kind);
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
