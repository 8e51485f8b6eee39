/*
 * Feeds every byte returned by a read into a CRC32, so getChecksum covers exactly the bytes the
 * caller has seen since the last reset. skip is refused because skipped bytes would be missing
 * from the checksum.
 */
package com.zendeno.core.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CrcInputStream extends FilterInputStream
{
    private CRC32 crc = new CRC32();

    public void resetChecksum()
    {
        crc.reset();
    }

    public long getChecksum()
    {
        return crc.getValue();
    }

    public CrcInputStream(InputStream in)
    {
        super(in);
        crc.reset();
    }

    @Override
    public int read() throws IOException
    {
        int result = in.read();
        if (result > -1)
        {
            crc.update(result);
        }

        return result;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int result = in.read(buf, off, len);
        if (result > 0)
        {
            // Only the bytes actually read, buf[off, off + result), go into the checksum.
            crc.update(buf, off, result);
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
