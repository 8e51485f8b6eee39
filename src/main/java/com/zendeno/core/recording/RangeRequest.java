/*
 * Writes an enabled flag and, only when it is set, the start and end as two ints; reading is
 * unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class RangeRequest implements SnapshotSerializable {
    private boolean enabled;
    private int start;
    private int end;

    public RangeRequest(boolean enabled, int start, int end) {
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeBoolean(this.enabled);
        // When disabled the output is a single false with no range, so start and end are ignored
        // and the reader must not expect them.
        if (this.enabled) {
            output.writeInt(this.start);
            output.writeInt(this.end);
        }
    }
}
