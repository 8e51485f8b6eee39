/*
 * Pairs a source heap item with an EntryKey describing a reference, and lets one instance be
 * refilled through update instead of allocating new ones. The record owns its key: updates copy
 * into it, clone gives the copy its own key, and the getters read through to it. Equality and hash
 * use both the source and the key.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class MonitorRecord implements SnapshotSerializable, Copyable {

    private HeapItem source;
    /**
     * Replaced only in clone, so getInfo returns the live key that update overwrites.
     */
    private EntryKey info = new EntryKey();   // type, object_id, extra, index

    public MonitorRecord() {
    }

    public MonitorRecord(HeapItem source, ReferenceType type, int index) {
        this.source = source;
        long id = 0;
        // The object id is the source's address, or 0 when there is no source or it has no info;
        // extra is 0.
        if (source != null && source.getInfo() != null) id = source.getInfo().getAddress();
        info.set(type, id, 0L, index);
    }

    public MonitorRecord(ReferenceType type, Long objectId, Long extra, int index, HeapItem source) {
        info.set(type, objectId, extra, index);
        this.source = source;
    }

    public MonitorRecord update(ReferenceType type, Long objectId, Long extra, int index, HeapItem source) {
        info.set(type, objectId, extra, index);
        this.source = source;
        return this;
    }

    public MonitorRecord update(EntryKey info, HeapItem source) {
        // Copies the fields so the record never shares the caller's key.
        this.info.copyFrom(info);
        this.source = source;
        return this;
    }

    public HeapItem getSource() {
        return source;
    }

    public EntryKey getInfo() {
        return info;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone gets its own EntryKey, so update on either record leaves the other unchanged.
        MonitorRecord copy = (MonitorRecord) super.clone();
        copy.info = new EntryKey().copyFrom(info);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonitorRecord that = (MonitorRecord) o;

        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        // Key equality follows EntryKey.equals over type, object id, extra and index.
        if (info != null ? !info.equals(that.info) : that.info != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (info != null ? info.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Adds the source's name and object id after the key's text when a source exists.
        return info.toString() +
                (source == null ? "" : ", hi: " + (source.getInfo() == null ? "" : source.getInfo().getName() + ", ") + source.getObjectId());
    }

    public ReferenceType getType() {
        return info.getType();
    }

    public Long getObjectId() {
        return info.getObjectId();
    }

    public Long getExtra() {
        return info.getExtra();
    }

    public int getIndex() {
        return info.getIndex();
    }

    @Override
    public void read(final DataReader in, int version) throws IOException {
        // Read and write are unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isValueType() {
        return info.isValueType();
    }

    public boolean isInstances() {
        return info.isInstances();
    }

}
