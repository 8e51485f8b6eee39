/*
 * Wraps one string as a write-only request: write emits it with writeUTF and read always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class StringRequest
        implements SnapshotSerializable {
    /**
     * Sent as given; no trimming or default is applied before writeUTF.
     */
    private String text;

    public StringRequest(String text) {
        this.text = text;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeUTF(this.text);
    }
}
