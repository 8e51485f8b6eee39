/*
 * Carries an enabled flag, a reference tree node with a recursive flag, or an error. It reports
 * itself as streamable and compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ReferenceTreeNode;

public class RecordStatusResponse extends ProfilingData {
    private ReferenceTreeNode record;
    private boolean recursive;
    private boolean enabled;

    /**
     * Leaves record null and recursive false.
     */
    public RecordStatusResponse(boolean z) {
        this.enabled = z;
    }

    /**
     * enabled stays false here, since only the boolean constructor sets it.
     */
    public RecordStatusResponse(ReferenceTreeNode referenceTreeNode, boolean z) {
        this.record = referenceTreeNode;
        this.recursive = z;
    }

    public RecordStatusResponse(Throwable th) {
        super(th);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public ReferenceTreeNode getRecord() {
        return this.record;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean isCompound() {
        return true;
    }
}
