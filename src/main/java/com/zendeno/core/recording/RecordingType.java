/*
 * Two method recording types with ids 1 and 3, each with a label and a dynamic flag. fromId maps
 * an id back to its type, reads id 2 as dynamic instrumentation, and throws AssertionError for any
 * other unknown id.
 */
package com.zendeno.core.recording;

/**
 * Differentiates between different types of method recording.
 */
public enum RecordingType
{
    DYNAMIC_INSTRUMENTATION(1, "Dynamic Instrumentation", true),
    SAMPLING(3, "Sampling", false)
    ;

    private int id;
    private String label;
    private boolean dynamic;

    public static RecordingType fromId(int id)
    {
        // id 2 is treated as dynamic instrumentation
        if (id == 2) id = DYNAMIC_INSTRUMENTATION.getId();
        for (RecordingType type : values()) {
            if (type.getId() == id) return type;
        }
        // Unknown ids such as 0 or 4 end here as an AssertionError rather than a null return.
        throw new AssertionError("no method recording type with id " + id + " found");
    }

    RecordingType(int id, String label, boolean dynamic)
    {
        this.id = id;
        this.label = label;
        this.dynamic = dynamic;
    }

    public int getId()
    {
        return id;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
