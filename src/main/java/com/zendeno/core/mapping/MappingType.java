package com.zendeno.core.mapping;

/**
 * Kind of name mapping file given with a snapshot.
 */
public enum MappingType {
    /**
     * No mapping file is used; names stay as stored.
     */
    NONE,
    PROGUARD,
    YGUARD
}
