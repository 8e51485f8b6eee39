/*
 * Holds one 12-byte row per index with three int slots, backed by a MappedFileStore on the given
 * file. Each slot stores its value plus one, so a zeroed new row reads back as three -1 values,
 * meaning empty. getSlot hands out one shared Links cursor moved to the requested row, and callers
 * keep a row by copying it. visit walks every row in order through that cursor and reports
 * whole-percent progress.
 */
package com.zendeno.core.filestore;

import com.zendeno.core.util.Disposable;
import com.zendeno.core.util.FileProvider;

import java.io.File;
import java.io.IOException;

public class SlotTable implements Disposable, FileProvider {
    private SizedStore store;

    public SlotTable(final int rows, File file) throws IOException {
        open(rows, 12, file);
    }

    public boolean isDiskBacked() {
        return store.isDiskBacked();
    }

    public static abstract class Visitor {
        public abstract void visitLinks(final int index, Links links) throws IOException;

        public void onProgress(int progress) {
        }
    }

    public void visit(Visitor visitor) throws IOException {
        int max = store.getMaxIndex();
        int last = 0;
        for (int i = 0; i <= max; i++) {
            visitor.visitLinks(i, getSlot(i));
            // Reports only when the percentage rises, so each value is sent at most once. Example:
            // with max 400, the first report is 1, at i = 4.
            int progress = max == 0 ? 100 : i * 100 / max;
            if (progress > last) {
                last = progress;
                visitor.onProgress(progress);
            }
        }
    }

    private Links cursor = new Links();

    public class Links implements Cloneable {
        private int index;

        private Links reset(int i) {
            index = i;
            return this;
        }

        public int getFirst() {
            // Returns the stored value minus one, so 0 reads as -1, empty. Example: setFirst(41)
            // stores 42.
            return store.getIntUnchecked(index, 0) - 1;
        }

        public int getSecond() {
            return store.getIntUnchecked(index, 4) - 1;
        }

        public int getThird() {
            return store.getIntUnchecked(index, 8) - 1;
        }

        public void setFirst(int v) {
            store.setIntUnchecked(index, 0, v + 1);
        }

        public void setSecond(int v) {
            store.setIntUnchecked(index, 4, v + 1);
        }

        public void setThird(int v) {
            store.setIntUnchecked(index, 8, v + 1);
        }

        public final Links copy() {
            // A new Links on the same table and row, so it is unaffected by later getSlot calls.
            return new Links().reset(index);
        }

        public int getIndex() {
            return index;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }


    private void open(final int rows, final int rowSize, File file) throws IOException {
        // The output file is set to the backing file itself, so MappedFileStore.getFile copies
        // nothing; with a null file, getFile returns null.
        store = new MappedFileStore(rows, rowSize, file);
        ((FileBackedStore) store).setOutputFile(file);
    }

    @Override
    public void flush() {
        store.flush();
    }

    @Override
    public File getFile() throws IOException {
        return store.getFile();
    }

    public int getMaxIndex() {
        return store.getMaxIndex();
    }

    public Links getSlot(int i) throws IOException {
        // Returns the shared cursor, not a new object, so the result changes row on the next
        // getSlot or visit call.
        return cursor.reset(i);
    }
}
