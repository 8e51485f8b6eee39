package com.zendeno.core.recording;

/**
 * Differentiates between different types of monitor requests.
 */
public enum MonitorKind
{
    /**
     * These ids are the values ObjectTypeRequest writes.
     */
    MONITORS(1, "Monitors"),
    THREADS(2, "Threads"),
    MONITOR_CLASSES(3, "Classes of monitors")
    ;

    private int id;
    private String label;

    MonitorKind(int id, String label)
    {
        this.id = id;
        this.label = label;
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
