/*
 * Two ways to treat classes a filter leaves out, each with a display label and a lookup key. Both
 * lookups map null to FILTERED_CLASSES_SEPARATELY and return null when nothing matches.
 */
package com.zendeno.core.recording;

/**
 * Specifies how classes are handled when they are filtered out by a filter.
 */
public enum FilteredClassesMode
{
    FILTERED_CLASSES_SEPARATELY("Show separately ", "separately"),
    ADD_FILTERED_CLASSES_TO_CALLING_CLASS("Add to calling class ", "addtocalling");

    private String label;
    private String key;

    public static FilteredClassesMode fromKey(String key)
    {
        if (key == null) return FILTERED_CLASSES_SEPARATELY;
        for (FilteredClassesMode c : values()) {
            // Key matching is exact and case-sensitive; for example, "addtocalling" matches but
            // "AddToCalling" returns null.
            if (c.getKey().equals(key)) {
                return c;
            }
        }
        return null;
    }

    public static FilteredClassesMode fromLabel(String label)
    {
        if (label == null) return FILTERED_CLASSES_SEPARATELY;
        for (FilteredClassesMode c : values()) {
            // Labels end in a space, so they are trimmed and compared ignoring case. The argument
            // itself is not trimmed: "show separately" matches, but "Show separately " does not.
            if (c.getLabel().trim().equalsIgnoreCase(label)) {
                return c;
            }
        }
        return null;
    }

    FilteredClassesMode(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
