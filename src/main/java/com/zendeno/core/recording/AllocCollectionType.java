/*
 * Maps the integer ids carried in the profiling data to allocation collection modes, and uses each
 * mode's label as its display string.
 */
package com.zendeno.core.recording;

public enum AllocCollectionType {
    LIVE_ONLY(1, "Live objects"),
    LIVE_AND_GCED_WO_CLASS_RES(2, "Live and GCed objects without class-resolution"),
    LIVE_AND_GCED(3, "Live and GCed objects");

    /**
     * Linear search over values(); fromId(3) returns LIVE_AND_GCED, and an id with no constant,
     * such as 0, raises an AssertionError instead of returning null.
     */
    public static AllocCollectionType fromId(int id) {
        AllocCollectionType[] collectionTypes = AllocCollectionType.values();
        int count = collectionTypes.length;
        int index = 0;
        while (index < count) {
            AllocCollectionType allocCollectionType = collectionTypes[index];
            if (allocCollectionType.getId() == id) {
                return allocCollectionType;
            }
            ++index;
        }
        throw new AssertionError((Object) ("no alloc tree collection type with id " + id + " found"));
    }

    private int id;
    private String label;

    private AllocCollectionType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
