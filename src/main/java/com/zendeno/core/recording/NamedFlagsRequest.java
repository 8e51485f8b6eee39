/*
 * Supplies the body of a buffered request: the name as a UTF string followed by the two flags in
 * constructor order.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class NamedFlagsRequest extends BufferedRequest {
    private String name;
    private boolean first;
    private boolean second;

    public NamedFlagsRequest(String name, boolean first, boolean second) {
        this.name = name;
        this.first = first;
        this.second = second;
    }

    @Override
    protected void writeBody(ProfilingDataOutput output) throws IOException {
        // The reader expects name, first, second in this order.
        output.writeUTF(this.name);
        output.writeBoolean(this.first);
        output.writeBoolean(this.second);
    }
}
