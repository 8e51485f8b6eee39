/*
 * Wraps a MonitorRecord together with its own separately stored HeapItem source.
 */
package com.zendeno.core.heap;

public class AnnotatedReference extends MonitorRecord {

    private HeapItem source;

    public AnnotatedReference() {
        super();
    }

    public AnnotatedReference(HeapItem source, ReferenceType referenceType, int index) {
        super(source, referenceType, index);
    }

    public AnnotatedReference(ReferenceType type, Long offset, Long typeID, int index, HeapItem target) {
        super(type, offset, typeID, index, target);
    }

    /**
     * Copies the record's type, object id, extra value, index and source into the superclass slots
     * for type, offset, type id, index and target. It then stores the given item as this object's
     * source; the other constructors leave that field null until setSource is called.
     */
    public AnnotatedReference(MonitorRecord monitorRecord, HeapItem source) {
        super(monitorRecord.getType(), monitorRecord.getObjectId(), monitorRecord.getExtra(), monitorRecord.getIndex(), monitorRecord.getSource());
        this.source = source;
    }

    public void setSource(HeapItem source) {
        this.source = source;
    }

    public HeapItem getSource() {
        return source;
    }

}
