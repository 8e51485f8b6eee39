/*
 * Holds ints in an in-memory IdTree until it reaches the LazyHandle's threshold, then moves them
 * into a collection created by the handle's IntFileStore and keeps using that. LazyHandle opens
 * the store only when first needed and caches it, so sets sharing a handle share one store, and
 * its close shuts the store only if it was opened. writeTo emits a boolean naming the current form
 * and then that form's data. readFrom reads the same flag to pick the store or SetIo, so the two
 * must stay in step.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.AbstractIntCollection;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.intcollection.FileIntCollection;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AdaptiveIntSet extends AbstractIntCollection {

    private IntCollection delegate;
    private LazyHandle source;

    public AdaptiveIntSet(LazyHandle source) {
        this.source = source;
        this.delegate = new IdTree();
    }

    /**
     * source is assigned before readFrom because a true flag in the stream makes readFrom open the
     * store through it.
     */
    public AdaptiveIntSet(LazyHandle source, DataInput in) throws IOException {
        this.source = source;
        readFrom(in);
    }

    @Override
    public IntIterator iterator() {
        return delegate.iterator();
    }

    @Override
    public boolean add(int i) {
        // This is an equality test. With threshold 3, the fourth add copies the three held values
        // into the file collection and then adds. After that the file collection grows past 3, so
        // the copy happens only once.
        if (delegate.size() == source.threshold) {
            try {
                IntFileStore fileStore = source.open();
                IntCollection nextdelegate = fileStore.createCollection();
                nextdelegate.addAll(delegate);
                delegate = nextdelegate;
            } catch (IOException e) {
                // add cannot declare IOException, so a failure to open or create the store
                // surfaces unchecked.
                throw new RuntimeException(e);
            }
        }
        return delegate.add(i);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    public void readFrom(DataInput dataInputStream) throws IOException {
        if (dataInputStream.readBoolean()) {
            delegate = source.open().readCollection(dataInputStream);
        } else {
            delegate = SetIo.read(dataInputStream);
        }
    }

    public void writeTo(DataOutput dataOutputStream) throws IOException {
        if (delegate instanceof FileIntCollection) {
            dataOutputStream.writeBoolean(true);
            ((FileIntCollection) delegate).writeTo(dataOutputStream);
        } else {
            dataOutputStream.writeBoolean(false);
            SetIo.write(delegate, dataOutputStream);
        }
    }

    public void compact() {
        if (delegate instanceof FileIntCollection) {
            FileIntCollection collection = (FileIntCollection) this.delegate;
            collection.flush();
        }
    }


    public static interface Opener {
        IntFileStore open() throws IOException;
    }

    public static class LazyHandle implements AutoCloseable {
        private IntFileStore resource;
        private Opener opener;
        int threshold;

        public LazyHandle(int threshold, IntFileStore resource) {
            this.threshold = threshold;
            this.resource = resource;
        }

        public LazyHandle(int threshold, Opener opener) {
            this.threshold = threshold;
            this.opener = opener;
        }

        /**
         * Synchronized so that racing first calls invoke the opener only once; later calls return
         * the cached store. A handle built with a store never uses an opener.
         */
        public synchronized IntFileStore open() throws IOException {
            if (resource == null) {
                resource = opener.open();
            }
            return resource;
        }

        @Override
        public void close() throws IOException {
            if (resource != null) {
                resource.close();
            }
        }
    }
}
