/*
 * Writes the base class's fields, then an int count and each string as UTF in list order.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;
import java.util.List;

/**
 * A request with a string list.
 */
public class StringListRequest extends AbstractRequest
{
    private List<String> strings;

    public StringListRequest(boolean flag, List<String> strings)
    {
        super(flag);
        this.strings = strings;
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        super.write(d, version);

        // The count is an int here, unlike the short counts in MethodFilterRequest.
        d.writeInt(strings.size());
        for (String string : strings) {
            d.writeUTF(string);
        }
    }
}
