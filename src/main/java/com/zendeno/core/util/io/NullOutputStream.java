/*
 * Accepts and discards every byte written. IoUtils.checksumRange uses it as a sink when only the
 * checksum of the bytes passing through matters. All three write forms are overridden, so array
 * writes are not turned into per-byte calls.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
    @Override
    public void write(int b) throws IOException
    {
    }

    @Override
    public void write(byte[] b) throws IOException
    {
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
    }
}
