/*
 * Lists three ways to pick objects, each with a title and a lower-case label; toString returns the
 * label, and fromLabel maps a label back to its constant.
 */
package com.zendeno.core.report.request;

public enum ReferenceMode {

  REFERENCED("Use Referenced Objects", "referenced objects"),
  UNREFERENCED("Use Unreferenced Objects", "unreferenced objects"),
  HOLDERS("Use Reference Holders", "reference holders");

  private String title;
  private String label;

  private ReferenceMode(String title, String label) {
    this.title = title;
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

  public String getLabel() {
    return label;
  }

  public String getTitle() {
    return title;
  }

  public static ReferenceMode fromLabel(String label) {
    for (ReferenceMode value : ReferenceMode.values()) {
      // Matching is exact and case-sensitive, so "Referenced Objects" or any title string throws
      // IllegalArgumentException.
      if (value.getLabel().equals(label)) return value;
    }
    throw new IllegalArgumentException("unknown result " + label);
  }

}
