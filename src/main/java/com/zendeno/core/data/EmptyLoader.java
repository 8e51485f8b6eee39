/*
 * Profiling data with no payload beyond the base, neither streamable nor compound.
 */
package com.zendeno.core.data;

public class EmptyLoader extends ProfilingData {

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
