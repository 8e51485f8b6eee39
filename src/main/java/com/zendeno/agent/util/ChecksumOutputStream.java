package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Passes bytes on to another stream and keeps a checksum of them, CRC32 unless another checksum
 * is given.
 */
public class ChecksumOutputStream extends FilterOutputStream {
    /**
     * Set only by the constructor, so every instance keeps one checksum across reset calls.
     */
    private final Checksum checksum;

    public ChecksumOutputStream(OutputStream out) {
        this(out, new CRC32());
    }

    public ChecksumOutputStream(OutputStream out, Checksum checksum) {
        super(out);
        this.checksum = checksum;
    }

    @Override
    public void write(int b) throws IOException {
        // The byte is counted only after the underlying write returns, so a failed write leaves
        // the checksum unchanged.
        out.write(b);
        checksum.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The whole range goes to the underlying stream in one call. As above, counting follows
        // the write.
        out.write(b, off, len);
        checksum.update(b, off, len);
    }

    public long getChecksum() {
        return checksum.getValue();
    }

    /**
     * Starts a new checksum; the underlying stream is not affected.
     */
    public void reset() {
        checksum.reset();
    }
}
