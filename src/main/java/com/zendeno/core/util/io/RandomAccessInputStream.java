/*
 * Exposes a RandomAccessFile as an InputStream. Reads start at the file's current pointer and
 * advance it, so other users of the same file share that position. close is not overridden, so
 * closing the stream leaves the file open.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream
{
    private RandomAccessFile file;

    public RandomAccessInputStream(RandomAccessFile file)
    {
        this.file = file;
    }

    @Override
    public int read() throws IOException
    {
        return file.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        return file.read(buf, off, len);
    }
}
