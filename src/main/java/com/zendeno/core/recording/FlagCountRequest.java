/*
 * Writes the inherited enabled flag, then its own boolean, then the count as an int.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class FlagCountRequest
        extends AbstractRequest {
    /**
     * Separate from the private flag in AbstractRequest, which carries the enabled argument.
     */
    private boolean flag;
    private int count;

    public FlagCountRequest(boolean enabled, boolean flag, int count) {
        super(enabled);
        this.flag = flag;
        this.count = count;
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        output.writeBoolean(this.flag);
        output.writeInt(this.count);
    }
}
