package com.zendeno.core.heap;

/**
 * Label of a reference: a short name, and a longer description that may carry {text:bold} markup.
 */
public class ReferenceSet {
    private final String label;
    private final String description;

    public ReferenceSet(String label) {
        // Without a description, the label is used for both.
        this(label, label);
    }

    public ReferenceSet(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Only the short label is shown, never the marked-up description.
        return label;
    }
}
