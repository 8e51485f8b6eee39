/*
 * Sends a list of name patterns as a count followed by one UTF string each, appending a trailing
 * wildcard to any plain pattern before it is written.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;
import java.util.List;

public class PatternListRequest implements SnapshotSerializable {
    private List<String> patterns;

    public PatternListRequest(List<String> patterns) {
        this.patterns = patterns;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void write(ProfilingDataOutput output, int version) throws IOException {
        // A null list is sent the same as an empty one, as a count of 0.
        if (this.patterns == null) {
            output.writeInt(0);
        } else {
            output.writeInt(this.patterns.size());
            for (String pattern : this.patterns) {
                // a pattern without wildcards is treated as a prefix
                if (pattern.length() > 0 && !pattern.contains("*") && !pattern.contains("?")) {
                    // For example org.example becomes org.example*, while an empty pattern or a*b
                    // is sent unchanged; the list itself is not modified.
                    pattern = pattern + "*";
                }
                output.writeUTF(pattern);
            }
        }
    }
}
