/*
 * An ObjectRef record extended with a trailing int value, which read and write place after the
 * inherited fields.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class ValueRecord extends ObjectRef {
    private int value;

    public ValueRecord(long id) {
        objectId = id;
    }

    public ValueRecord() {
    }

    public int getValue() {
        return value;
    }

    @Override
    public void read(DataReader in, int snapshotVersion) throws IOException {
        super.read(in, snapshotVersion);
        // The int must follow the inherited fields, mirroring write.
        value = in.readInt();
    }

    @Override
    public void write(ProfilingDataOutput out, int snapshotVersion) throws IOException {
        super.write(out, snapshotVersion);
        out.writeInt(value);
    }

    @Override
    public void skipId(DataReader in) throws IOException {
        // Skips one id plus the four-byte int, for example 12 bytes when ids are 8 bytes wide.
        in.skipBytes(in.getIdSize() + 4);
    }
}
