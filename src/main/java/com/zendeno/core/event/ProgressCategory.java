package com.zendeno.core.event;

public enum ProgressCategory {

  /**
   * Indicates that the operation has been triggered by user interaction.
   */
  INTERACTIVE(true),

  /**
   * Indicates that this operation is subject to the general heap dump analysis setting.
   */
  GENERAL_SETTING(false),

  /**
   * Indicates that this operation is controlled by an option.
   */
  OPTION(false),

  /**
   * No category.
   */
  NONE(false);

  /**
   * Only INTERACTIVE is true; every other category counts as non-interactive.
   */
  private boolean interactive;

  ProgressCategory(boolean interactive) {
    this.interactive = interactive;
  }

  public boolean isInteractive() {
    return interactive;
  }
}
