/*
 * Passes writes through to the wrapped stream and counts the bytes written. resetCount restarts
 * the count, for example to measure one section.
 */
package com.zendeno.core.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream
{
    private long count = 0;

    public CountingOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        // Forwarding the array directly avoids FilterOutputStream's byte-by-byte default; len is
        // counted in full because write either writes all of it or throws.
        out.write(buf, off, len);
        count += len;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        count++;
    }

    public long getCount()
    {
        return count;
    }

    public void resetCount()
    {
        count = 0;
    }
}
