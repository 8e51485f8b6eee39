/*
 * Stores fixed-size rows in a memory-mapped file, reading and writing ints and longs at the byte
 * offset SizedStore computes from row and column. The base class prepares the file, and initialize
 * maps its full length, zeroing it when the file is new. flush unmaps the file before the base
 * class may delete a temporary one.
 */
package com.zendeno.core.filestore;

import com.zendeno.core.memory.MappedMemory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class MappedFileStore extends FileBackedStore {
    private MappedMemory storage;

    public MappedFileStore(final int rowsCnt, final int rowSize, final File file) throws IOException {
        super(rowsCnt, rowSize, file);
    }

    @Override
    protected void initialize(RandomAccessFile file) throws IOException {
        // The RandomAccessFile is closed because MappedMemory maps the file by path. The length
        // comes from the file, which the base class has already sized.
        file.close();
        storage = new MappedMemory(backingFile, backingFile.length(), true);
        if (!existed) {
            // Zeroing gives a new file all-zero rows; an existing file keeps its data.
            storage.clear();
        }
    }

    @Override
    public boolean isDiskBacked() {
        return true;
    }

    @Override
    public byte getByte(int row, int col) throws IOException {
        // Only int and long access is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(int row, int col) throws IOException {
        return storage.getInt(offset(row, col));
    }

    @Override
    public long getLong(int row, int col) throws IOException {
        return storage.getLong(offset(row, col));
    }

    @Override
    public void setByte(int row, int col, byte b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInt(int row, int col, int value) throws IOException {
        storage.putInt(offset(row, col), value);
    }

    @Override
    public void setLong(int row, int col, long value) throws IOException {
        storage.putLong(offset(row, col), value);
    }

    @Override
    public void flush() {
        // The mapping is closed first so the base class can delete a temporary backing file.
        storage.close();
        super.flush();
    }

    @Override
    public File getFile() throws IOException {
        // When the output differs from the backing file, the mapped contents are copied there; a
        // failed copy is printed and rethrown to the caller.
        if (outputFile != null && !outputFile.equals(backingFile)) {
            try {
                storage.save(outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return super.getFile();
    }
}
