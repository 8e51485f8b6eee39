/*
 * Makes a file look as if it began at a fixed byte offset. Every position passed in or reported is
 * shifted by that offset, and length() excludes the skipped prefix. The constructors move the file
 * pointer to the offset, so a read made right after opening starts at the offset's position 0.
 */
package com.zendeno.core.dump.reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Allow to access a given part of a RandomAccessFile.
 */
public class OffsetRandomAccessFile extends RandomAccessFile {
    /**
     * The offset.
     */
    private final long offset;


    public OffsetRandomAccessFile(String name, long offset, String mode) throws FileNotFoundException {
        super(name, mode);
        this.offset = offset;
        seekToOffset();
    }

    public OffsetRandomAccessFile(File file, long offset, String mode) throws FileNotFoundException {
        super(file, mode);
        this.offset = offset;
        seekToOffset();
    }

    /**
     * Constructors may throw only FileNotFoundException, so an IOException from the seek is
     * wrapped with its cause kept.
     */
    private void seekToOffset() throws FileNotFoundException {
        try {
            super.seek(offset);
        } catch (IOException e) {
            FileNotFoundException fnf = new FileNotFoundException(e.getMessage());
            fnf.initCause(e);
            throw fnf;
        }
    }

    /* (non-Javadoc)
     * @see java.io.RandomAccessFile#getFilePointer()
     */
    @Override
    public long getFilePointer() throws IOException {
        // With offset 100, a physical position of 150 is reported as 50.
        return super.getFilePointer() - offset;
    }

    /* (non-Javadoc)
     * @see java.io.RandomAccessFile#seek(long)
     */
    @Override
    public void seek(long pos) throws IOException {
        // With offset 100, seek(0) moves to physical byte 100.
        super.seek(pos + offset);
    }

    /* (non-Javadoc)
     * @see java.io.RandomAccessFile#length()
     */
    @Override
    public long length() throws IOException {
        // A 1000-byte file with offset 100 reports a length of 900.
        return super.length() - offset;
    }

    @Override
    public void setLength(long newLength) throws IOException {
        // Resizing is refused, so writes cannot change the length through this view.
        throw new UnsupportedOperationException();
    }
}
