/*
 * Abstract storage addressed by row and byte column, with int, long and byte accessors that may
 * throw IOException. The unchecked int wrappers let callers such as SlotTable.Links read and write
 * without declaring the exception. Subclasses override isDiskBacked when they store data on disk.
 */
package com.zendeno.core.filestore;

import com.zendeno.core.util.Disposable;
import com.zendeno.core.util.FileProvider;

import java.io.IOException;

public abstract class ValueStore implements Disposable, FileProvider {
    public abstract int getInt(int row, int col) throws IOException;

    public abstract long getLong(int row, int col) throws IOException;

    public abstract void setInt(int row, int col, int value) throws IOException;

    public abstract void setLong(int row, int col, long value) throws IOException;

    public abstract byte getByte(int row, int col) throws IOException;

    public abstract void setByte(int row, int col, byte b) throws IOException;

    /**
     * Like {@link #getInt(int, int)}, but wraps an IOException in a RuntimeException.
     */
    public int getIntUnchecked(int row, int col) {
        try {
            return getInt(row, col);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Write counterpart of getIntUnchecked, wrapping an IOException in a RuntimeException.
     */
    public void setIntUnchecked(int row, int col, int value) {
        try {
            setInt(row, col, value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Indicates if this store is backed by a file on disk.
     */
    public boolean isDiskBacked() {
        return false;
    }
}
