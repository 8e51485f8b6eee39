/*
 * Serializes a request as a length-prefixed block. Subclasses supply the body through writeBody,
 * which writes into an in-memory stream that shares the target output's context. write then emits
 * the body's byte count followed by those bytes. Reading is not supported and throws.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.io.StreamDataOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An abstract base class for requests which are first buffered into a data output.
 */
public abstract class BufferedRequest implements SnapshotSerializable
{
    @Override
    public void read(DataReader dataReader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput d, int version) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StreamDataOutput bufferedOutput = new StreamDataOutput(buffer);
        // The buffer takes the target's context, so writeBody sees the same context it would have
        // if it wrote to the target directly.
        bufferedOutput.setContext(d.getContext());
        writeBody(bufferedOutput);
        byte[] array = buffer.toByteArray();
        // The int length goes first so the body size is known before its bytes; for example, a
        // 10-byte body is sent as the int 10 followed by 10 bytes.
        d.writeInt(array.length);
        d.write(array);
    }

    protected abstract void writeBody(ProfilingDataOutput d) throws IOException;
}
