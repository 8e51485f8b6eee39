/*
 * Holds a reference type with an optional holder id and name. The fields are set only by the
 * constructors, which fill progressively more of them and leave the rest null.
 */
package com.zendeno.core.heap;

public class NamedReferenceClass {
    private ReferenceType referenceType;
    private Long holderId;
    private String name;

    public NamedReferenceClass() {
    }

    public NamedReferenceClass(ReferenceType referenceType) {
        this.referenceType = referenceType;
    }

    public NamedReferenceClass(ReferenceType referenceType, Long holderId) {
        this.referenceType = referenceType;
        this.holderId = holderId;
    }

    public NamedReferenceClass(ReferenceType referenceType, Long holderId, String name) {
        this.referenceType = referenceType;
        this.holderId = holderId;
        this.name = name;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    public Long getHolderId() {
        return holderId;
    }

    /**
     * Never returns null: an unset name comes back empty, although toString still prints null for
     * it.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public String toString() {
        return "NamedReferenceClass{" +
            "referenceType=" + referenceType +
            ", holderId=" + holderId +
            ", name='" + name + '\'' +
            '}';
    }
}
