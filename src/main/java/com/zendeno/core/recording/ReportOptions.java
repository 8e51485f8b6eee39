/*
 * Collects report display settings through setters and serializes them in a fixed order that
 * differs from the field order, followed by a counted list of id and flag pairs. All fields start
 * at false, 0 or null, so unset options are sent as those defaults; reading is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;
import java.util.List;

public class ReportOptions implements SnapshotSerializable {
    private boolean showAll;
    private boolean groupByClass;
    private boolean includeNative;
    private boolean collapseDuplicates;
    private boolean showThreads;
    private boolean hideIdle;
    private int depth;
    private int limit;
    private int offset;
    /**
     * Null means no filters and is sent as a count of 0.
     */
    private List<IdFlag> filters;

    public void setHideIdle(boolean hideIdle) {
        this.hideIdle = hideIdle;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setGroupByClass(boolean groupByClass) {
        this.groupByClass = groupByClass;
    }

    public void setIncludeNative(boolean includeNative) {
        this.includeNative = includeNative;
    }

    public void setCollapseDuplicates(boolean collapseDuplicates) {
        this.collapseDuplicates = collapseDuplicates;
    }

    public void setShowThreads(boolean showThreads) {
        this.showThreads = showThreads;
    }

    public void setFilters(List<IdFlag> filters) {
        this.filters = filters;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        // The wire order is showAll, collapseDuplicates, groupByClass, includeNative, hideIdle,
        // depth, showThreads, limit, offset; the reader depends on this sequence, not on the
        // declaration order.
        output.writeBoolean(this.showAll);
        output.writeBoolean(this.collapseDuplicates);
        output.writeBoolean(this.groupByClass);
        output.writeBoolean(this.includeNative);
        output.writeBoolean(this.hideIdle);
        output.writeInt(this.depth);
        output.writeBoolean(this.showThreads);
        output.writeInt(this.limit);
        output.writeInt(this.offset);
        if (this.filters == null) {
            output.writeInt(0);
        } else {
            output.writeInt(this.filters.size());
            // Each filter becomes an int id and a boolean, read straight from the package-private
            // fields; filters (4, true) and (9, false) give count 2, then 4, true, 9, false.
            for (IdFlag idFlag : this.filters) {
                output.writeInt(idFlag.id);
                output.writeBoolean(idFlag.flag);
            }
        }
    }

    /**
     * Plain pair with no accessors; its fields are reachable only from code in this package.
     */
    public static class IdFlag {
        int id;
        boolean flag;

        public IdFlag(int id, boolean flag) {
            this.id = id;
            this.flag = flag;
        }
    }
}
