package com.zendeno.core.agent.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GET_PARAMETER_DATA answer: the agent's parameters as a count followed by name and value
 * pairs.
 */
public class ParameterDataResponse extends ProfilingData {
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            parameters.put(name, in.readUTF());
        }
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
