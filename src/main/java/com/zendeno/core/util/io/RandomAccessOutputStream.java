/*
 * Exposes a RandomAccessFile as an OutputStream. Writes go to the file's current pointer and
 * advance it, sharing that position with other users of the file. close is not overridden, so
 * closing the stream leaves the file open.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream
{
    private RandomAccessFile file;

    public RandomAccessOutputStream(RandomAccessFile file)
    {
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException
    {
        file.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        file.write(buf, off, len);
    }
}
