/*
 * Passes reads through and reports the running total of bytes consumed to a listener after each
 * read that returns data and after each skip. The listener must be non-null, since it is called
 * without a check.
 */
package com.zendeno.core.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream
{
    private long count = 0;
    private ProgressListener listener;

    public ProgressInputStream(InputStream in, ProgressListener listener)
    {
        super(in);
        this.listener = listener;
    }

    @Override
    public int read() throws IOException
    {
        int result = in.read();
        if (result > -1)
        {
            count++;
            // The listener gets the cumulative total, not the size of this read.
            listener.onProgress(count);
        }

        return result;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int result = in.read(buf, off, len);
        if (result > 0)
        {
            count += result;
            listener.onProgress(count);
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = super.skip(n);
        count += skipped;
        // The listener is called even when skip returns 0, repeating the previous total.
        listener.onProgress(count);
        return skipped;
    }

    /**
     * Receives the total bytes read or skipped so far.
     */
    public static interface ProgressListener
    {
        void onProgress(long bytesRead);
    }
}
