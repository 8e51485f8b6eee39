/*
 * An ObjectRef subtype that adds no members of its own.
 */
package com.zendeno.core.heap;

public class ObjectList extends ObjectRef {
}
