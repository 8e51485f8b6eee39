/*
 * Supplies the body of a buffered request from a name, a flag and tracking information; reading is
 * unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.probe.structures.TrackingInfo;

import java.io.IOException;

public class TrackingRequest extends BufferedRequest {
    private String name;
    private TrackingInfo trackingInfo;
    private boolean flag;

    public TrackingRequest(String name, TrackingInfo trackingInfo, boolean flag) {
        this.name = name;
        this.trackingInfo = trackingInfo;
        this.flag = flag;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeBody(ProfilingDataOutput output) throws IOException {
        output.writeUTF(this.name);
        output.writeBoolean(this.flag);
        this.trackingInfo.write(output);
    }
}
