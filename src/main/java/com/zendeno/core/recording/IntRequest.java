/*
 * Wraps one int as a write-only request: write emits exactly that int and read always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class IntRequest
        implements SnapshotSerializable {
    private int value;

    /**
     * No range check; any int, including negative values, is written as given.
     */
    public IntRequest(int value) {
        this.value = value;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeInt(this.value);
    }
}
