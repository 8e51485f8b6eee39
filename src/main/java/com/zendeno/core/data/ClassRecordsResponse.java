/*
 * Result carrying either a list of AnnotatedReference records or an error, plus an enabled flag.
 * It reports itself as both streamable and compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.AnnotatedReference;

import java.util.List;

public class ClassRecordsResponse extends ProfilingData {
    private List<AnnotatedReference> records;
    private boolean enabled;

    /**
     * Leaves records null. The other constructors leave enabled false.
     */
    public ClassRecordsResponse(boolean z) {
        this.enabled = z;
    }

    public ClassRecordsResponse(List<AnnotatedReference> list) {
        this.records = list;
    }

    public ClassRecordsResponse(Throwable th) {
        super(th);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public List<AnnotatedReference> getRecords() {
        return this.records;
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
