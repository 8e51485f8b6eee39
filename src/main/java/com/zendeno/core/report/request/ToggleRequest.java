/*
 * Holds one enabled flag for a request kind, with the same shape as EnabledRequest.
 */
package com.zendeno.core.report.request;

public class ToggleRequest extends BaseRequest {

  private boolean enabled;

  public ToggleRequest(int kind, boolean enabled) {
    super(kind);
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
