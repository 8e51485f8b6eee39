/*
 * Passes reads through to the wrapped stream and counts every byte consumed, including bytes
 * skipped. resetCount lets callers measure one section of a stream at a time.
 */
package com.zendeno.core.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
    private long count = 0;

    public CountingInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public int read() throws IOException
    {
        int result = in.read();
        // End of stream (-1) is not counted.
        if (result > -1)
        {
            count++;
        }

        return result;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int result = in.read(buf, off, len);
        // A result of 0 or -1 adds nothing; otherwise only the bytes actually returned are
        // counted, not len.
        if (result > 0)
        {
            count += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // FilterInputStream.skip delegates to the wrapped stream, and skipped bytes count as
        // consumed.
        long skipped = super.skip(n);
        count += skipped;
        return skipped;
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
