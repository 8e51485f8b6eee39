/*
 * Lists the kinds of bookmark, each tied to a numeric id, a display label, a color and a stroke
 * taken from Bookmark's shared constants through the static import. Start and enable kinds use the
 * solid stroke and the matching stop and disable kinds use the dashed one, with each such pair
 * sharing a color. Bookmark falls back to these values for its text, color and stroke when it has
 * none of its own. Bookmark.readFrom turns a stored id back into a constant with fromId, and
 * Bookmark.writeTo stores getId.
 */
package com.zendeno.core.heap;

import java.awt.BasicStroke;
import java.awt.Color;

import static com.zendeno.core.heap.Bookmark.*;

/**
 * Bookmarks can have various types such as recording started, recording
 * stopped, user bookmark etc.
 */
public enum BookmarkType {

    /**
     * Label, color and stroke here are only defaults: a Bookmark with its own text, custom color
     * or dashed flag shows those instead.
     */
    RECORD_CPU_START(1,    "Started CPU recording",
                           cpuColor, solidStroke),
    RECORD_CPU_STOP(2,     "Stopped CPU recording",
                           cpuColor, dashedStroke),
    RECORD_MEMORY_START(3, "Started allocation recording",
                           memoryColor, solidStroke),
    RECORD_MEMORY_STOP(4,  "Stopped allocation recording",
                           memoryColor, dashedStroke),
    INTERACTIVE(5,         "Unnamed bookmark",
                           interactiveColor, solidStroke),
    /**
     * Bookmark.read gives this type to every bookmark it reads, so this label appears for those
     * whose text is null.
     */
    API(6,                 "Unnamed bookmark created by profiling API",
                           apiColor, solidStroke),
    CALL_TRACING_START(7,  "Started call tracing",
                           callTracingColor, solidStroke),
    CALL_TRACING_STOP(8,   "Stopped call tracing",
                           callTracingColor, dashedStroke),
    SNAPSHOT_SAVED(9,      "Saved snapshot to disk",
                           snapshotColor, solidStroke),
    HEAP_DUMP(10,          "Heap walker snapshot taken",
                           heapDumpColor, solidStroke),
    TRIGGERS_ENABLE(11,    "Enabled triggers",
                           triggersColor, solidStroke),
    TRIGGERS_DISABLE(12,   "Disabled triggers",
                           triggersColor, dashedStroke),
    METHOD_STATS_START(13, "Started method statistics recording",
                           methodStatsColor, solidStroke),
    METHOD_STATS_STOP(14,  "Stopped method statistics recording",
                           methodStatsColor, dashedStroke),
    PROFILING_SETTINGS_UPDATED(15,
                           "Profiling settings were updated",
                           settingsColor, solidStroke),
    RECORD_MONITORS_START(16,
                           "Started monitor event recording",
                           monitorColor, solidStroke),
    RECORD_MONITORS_STOP(17,
                           "Stopped monitor event recording",
                           monitorColor, dashedStroke),
    THREAD_DUMP(18,        "Thread dump taken",
                           threadDumpColor, solidStroke),
    RECORD_PROBE_START(16,  "Started probe recording",
                           probeColor, solidStroke),
    RECORD_PROBE_STOP(17,   "Stopped probe recording",
                           probeColor, dashedStroke);

    /**
     * All four fields are set once by the constructor and only read afterwards.
     */
    private int id;
    private String label;
    private Color color;
    private BasicStroke stroke;

    /**
     * Scans values() in declaration order and returns the first constant whose id matches. An
     * unknown id throws AssertionError, an Error rather than an IOException, so a caller of
     * Bookmark.readFrom that only catches IOException will not handle it.
     */
    public static BookmarkType fromId(int id) {
        for (BookmarkType bookmarkType: values()) {
            if (bookmarkType.getId() == id) return bookmarkType;
        }
        throw new AssertionError("no bookmark type with id " + id + " found");
    }

    BookmarkType(int id, String label, Color color, BasicStroke stroke) {
        this.id = id;
        this.label = label;
        this.color = color;
        this.stroke = stroke;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Returns the label, so a list or combo box showing the constants shows readable text.
     */
    public String toString() {
        return label;
    }
}
