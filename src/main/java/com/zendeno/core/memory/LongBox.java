/*
 * Mutable holder for one long, read and written through its public field.
 */
package com.zendeno.core.memory;

public class LongBox {
    public long value;

    public LongBox(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
