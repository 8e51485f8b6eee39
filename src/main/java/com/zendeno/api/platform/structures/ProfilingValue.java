package com.zendeno.api.platform.structures;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * A value measured for one method or allocation site: its descriptor (resolved through the
 * connection), the line number, the value and the number of calls or allocations.
 */
public interface ProfilingValue {
    Descriptor getDescriptor(Connection connection);

    /**
     * The line number is a short, so lines above 32767 cannot be represented.
     */
    short getLineNumber();

    long getValue();

    int getCount();
}
