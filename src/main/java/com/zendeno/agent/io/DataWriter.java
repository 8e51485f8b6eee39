package com.zendeno.agent.io;

import java.io.DataOutput;
import java.io.Flushable;

/**
 * A data output that can be flushed to its stream.
 */
public interface DataWriter extends DataOutput, Flushable {
}
