/*
 * Named integer kind codes, available as constants to any implementing class.
 */
package com.zendeno.core.heap.tags;

public interface ValueKinds {

    int KIND_LEAF = 1;
    int KIND_BRANCH = 2;
    int KIND_ARRAY = 4;
    int KIND_REF = 5;
    int KIND_VALUE = 7;
    int KIND_MARK = 12;
    int KIND_LIMIT = 28;
}
