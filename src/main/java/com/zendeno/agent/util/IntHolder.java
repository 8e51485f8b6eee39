/*
 * Mutable, serializable int box whose public value field callers read and write directly.
 */
package com.zendeno.agent.util;

import java.io.Serializable;

public class IntHolder implements Serializable {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public IntHolder() {
    }

    public String toString() {
        return String.valueOf(value);
    }
}
