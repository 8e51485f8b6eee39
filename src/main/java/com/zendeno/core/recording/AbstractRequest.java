/*
 * Serializes a single boolean as a write-only request; FlagCountRequest and the PlainFlagRequest
 * subclasses call super.write first, so this flag leads their own fields, and read always throws.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

public class AbstractRequest implements SnapshotSerializable {
    /**
     * Private, so a subclass field of the same name is a separate value.
     */
    private boolean flag;

    public AbstractRequest(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeBoolean(this.flag);
    }
}
