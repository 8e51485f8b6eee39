/*
 * Fixed-size row storage: count rows of elementSize bytes each. The total size is checked at
 * construction, and the byte offset for a row and column is computed here.
 */
package com.zendeno.core.filestore;

import java.io.File;
import java.io.IOException;

public abstract class SizedStore extends ValueStore {
    protected long elementSize;
    protected int count;
    protected long totalSize;

    protected SizedStore(int count, int elementSize) {
        this.elementSize = elementSize;
        this.count = count;
        // elementSize is a long, so the product is computed in long arithmetic. Example: 1,000,000
        // rows of 12 bytes give 12,000,000.
        totalSize = this.count * this.elementSize;

        if (totalSize > maxSize()) {
            throw new IllegalArgumentException("file sizes exceeds " + maxSize());
        }
    }

    protected boolean isDisposable() {
        return true;
    }

    protected File getBackingFile() {
        return null;
    }

    protected File getOutputFile() {
        return null;
    }

    public int getMaxIndex() {
        // Is -1 for a store with no rows.
        return count - 1;
    }

    protected final long offset(int row, int col) throws IOException {
        // col is a byte offset within the row. Example: with 12-byte rows, row 3 and col 8 give
        // 44.
        return elementSize * row + col;
    }

    protected long maxSize() {
        return Long.MAX_VALUE;
    }
}
