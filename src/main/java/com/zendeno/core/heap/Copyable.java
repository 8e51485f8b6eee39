/*
 * Lets implementors be copied through this type by exposing clone publicly.
 */
package com.zendeno.core.heap;

public interface Copyable extends Cloneable {
    Object clone() throws CloneNotSupportedException;
}
