/*
 * Lists the match criteria a filter can use. Each pairs a display label, returned by toString,
 * with a numeric id from 1 to 9 that getId exposes.
 */
package com.zendeno.core.recording;

/**
 * Match criteria for filters.
 */
public enum FilterMatchType
{
    PRIMITIVE_VALUE("primitive value", 1),
    CONTAINS("contains", 2),
    STARTS_WITH("starts with", 3),
    ENDS_WITH("ends with", 4),
    EQUALS("equals", 5),
    REGEXP("matches regexp", 6),
    EXPRESSION("script expression", 7),
    NULL_REFERENCE("null reference", 8),
    NON_NULL_REFERENCE("non-null reference", 9)
    ;

    private String label;
    private int id;

    FilterMatchType(String label, int id)
    {
        this.label = label;
        this.id = id;
    }

    /**
     * The explicit id, not the ordinal, is the number callers get, so reordering the constants
     * leaves it unchanged.
     */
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
