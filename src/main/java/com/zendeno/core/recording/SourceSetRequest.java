/*
 * Sends the enabled flag followed by a count and the numeric ids of the chosen asynchronous site
 * types; a null set is sent as a count of 0.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;
import java.util.EnumSet;

public class SourceSetRequest extends PlainFlagRequest {
    private EnumSet<AsyncSiteType> sources;

    public SourceSetRequest(boolean enabled, EnumSet<AsyncSiteType> sources) {
        super(enabled);
        this.sources = sources;
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        super.write(output, version);
        if (this.sources == null) {
            output.writeInt(0);
        } else {
            output.writeInt(this.sources.size());
            // EnumSet iterates in declaration order, so a set of THREAD_START and EXECUTOR writes
            // 2, then 1.
            for (AsyncSiteType asyncSiteType : this.sources) {
                output.writeInt(asyncSiteType.getId());
            }
        }
    }
}
