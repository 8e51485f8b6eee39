/*
 * Stages of long-running operations, each with a display text and a ProgressCategory. Stages
 * created with the text-only constructor keep the field default NONE. The others set their
 * category explicitly: for example, the three OPTION stages, CALCULATING_RETAINED_SIZES as
 * INTERACTIVE, STORING_ANALYSIS as GENERAL_SETTING, and STORING_DOMINATOR_TREE as NONE.
 */
package com.zendeno.core.event;

public enum ProgressStage {

    TRANSFERRING_SNAPSHOT("Transferring snapshot ..."),

    TRANSFERRING_HEAP_DUMP("Transferring heap dump ..."),

    SCANNING_HEAP_DUMP("Scanning heap dump ..."),

    INITIALIZING_HEAP_DUMP("Initializing heap dump ..."),

    CALCULATING_SYNTHETIC_ROOTS("Calculating synthetic GC roots ...", ProgressCategory.OPTION),

    REMOVING_UNREFERENCED("Removing unreferenced and weakly referenced objects ...", ProgressCategory.OPTION),

    PURGING_INDEX("Purging index ...", ProgressCategory.OPTION),

    CALCULATING_RETAINED_SIZES("Calculating retained sizes ...", ProgressCategory.INTERACTIVE),

    STORING_DOMINATOR_TREE("Storing dominator tree ...", ProgressCategory.NONE),

    STORING_ANALYSIS("Storing analysis for faster future snapshot opening ...", ProgressCategory.GENERAL_SETTING),

    CREATING_DATA_SET("Creating object set ..."),

    COLLECTING_DATA("Collecting data ..."),

    CALCULATING_RETAINED_SIZE("Calculating retained size ..."),

    CALCULATING_DEEP_SIZE("Calculating deep size ..."),

    SEARCHING_FIRST_TO_SECOND("Searching for directed path from first to second item ..."),

    SEARCHING_SECOND_TO_FIRST("Searching for directed path from second to first item ..."),

    SEARCHING_UNDIRECTED("Searching for undirected path ..."),

    RETRANSFORMING_CLASSES("Retransforming classes ..."),

    DECOMPRESSING_SNAPSHOT("Decompressing snapshot ..."),

    /**
     * The lone semicolon ends the constant list so that fields and constructors can follow.
     */
    ;

    private String text;

    /**
     * This default applies only to the one-argument constructor; the two-argument constructor
     * overwrites it.
     */
    private ProgressCategory category = ProgressCategory.NONE;

  private ProgressStage(String text, ProgressCategory category) {
    this.text = text;
    this.category = category;
  }

  private ProgressStage(String text) {
    this.text = text;
  }

    public String getText() {
        return text;
    }

    public ProgressCategory getCategory() {
        return category;
    }
}
