/*
 * Combines ObjectIndexes and ObjectStore2 into one type and adds no members.
 */
package com.zendeno.core.data;

public interface ProfileData extends ObjectIndexes, ObjectStore2 {
}
