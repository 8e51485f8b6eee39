/*
 * Three object scopes, each with a label, a key that serves the Labeled interface, and a numeric
 * id. fromKey and fromLabel map null to LIVE and return null for unknown input.
 */
package com.zendeno.core.recording;

/**
 * Defines if only live objects should be considered, or also garbage collected ones.
 */
public enum ObjectScope implements Labeled
{
    LIVE("Live objects", "live", 1),
    GCED("Garbage collected objects", "gc", 2),
    ALL("Live and garbage collected objects", "all", 3)
    ;

    private String label;
    private String key;
    private int id;

    public static ObjectScope fromKey(String key)
    {
        if (key == null) return LIVE;
        for (ObjectScope f : values()) {
            // Keys match exactly; for example, "gc" gives GCED and "GC" gives null.
            if (f.getKey().equals(key)) return f;
        }
        return null;
    }

    public static ObjectScope fromLabel(String label)
    {
        if (label == null) return LIVE;
        for (ObjectScope f : values()) {
            // Label matching is exact and case-sensitive, unlike FilteredClassesMode.fromLabel,
            // which trims and ignores case.
            if (f.getLabel().equals(label)) return f;
        }
        return null;
    }

    ObjectScope(String label, String key, int id)
    {
        this.label = label;
        this.key = key;
        this.id = id;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
