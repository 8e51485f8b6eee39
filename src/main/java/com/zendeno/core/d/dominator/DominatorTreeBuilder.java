/*
 * Computes retained sizes over a dominator tree and writes that tree to a file, choosing Java or
 * native code for each step through two system properties. The constructor can save a given size
 * store to a temp file, and createNodeArray later reloads and deletes it; without one, sizes are
 * built from the session's item data. buildDominatorTree pairs each referent slot with a node id,
 * sorts the slots, and sums sizes into rsBuffer. It then hands rsBuffer to the session, writes the
 * tree file and returns a DominatorFile over it. deleteTempFile removes the saved size file if
 * buildDominatorTree never consumed it.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ProgressReporter;
import com.zendeno.core.memory.Bits;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.nativearray.NativeArrays;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.util.NativeMethods;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

class DominatorTreeBuilder {
    private final HeapAnalysisSession session;
    private File sizesCacheFile;
    /**
     * When the system property is true, retained sizes are summed by calculateRetainedSizes in
     * Java instead of by the native method.
     */
    private static final boolean retainedSizes = Boolean.getBoolean("zendeno.javaRetainedSizes");
    
    /**
     * When true, DominatorWriter writes the tree file instead of the native writeDominatorTree0.
     */
    private static final boolean dominatorWriter = Boolean.getBoolean("zendeno.javaDominatorWriter");


    static {
        NativeMethods.register(DominatorTreeBuilder.class, 5);
    }


    /**
     * A non-null cache is written to a temp file at once; createNodeArray reads it back and
     * deletes it, and deleteTempFile removes it if that never happens.
     */
    public DominatorTreeBuilder(HeapAnalysisSession session, NativeIntStore cache) throws IOException {
        this.session = session;

        if (cache != null) {
            sizesCacheFile = File.createTempFile("jpss", ".dat", FileContentReader.getTempDirectory());
            cache.save(sizesCacheFile);
        }
    }


    public DominatorFile buildDominatorTree(NativeIntStore referents, NativeArrayBase rsBuffer, ProgressReporter reporter) throws IOException {
        // The dominators store is closed when this method ends, so the returned DominatorFile does
        // not depend on it.
        try (NativeIntStore dominators = new NativeIntStore(referents.length())) {
            for (int i = 0; i < dominators.length(); i++) {
                // Slot j starts with j - 2, so slot 2 holds node 0 and slot 3 holds node 1; slots
                // 0 and 1 are overwritten just below.
                dominators.set(i, i - 2);
            }
            dominators.set(0, -2);
            dominators.set(1, RetainedSizeCalculator.rootIndex);

            // Slots 0 and 1 are left out of the sort, which covers len - 2 entries from slot 2;
            // ChildIterator relies on the sorted referents to binary-search each node's children.
            NativeArrays.sort(referents, dominators, 2, (int) referents.length() - 2);

            try (NativeIntStore sizes = createNodeArray()) {
                // The two extra slots in referents and dominators have no entry in sizes, which
                // holds one value per group id 0..getMaxId().
                assert referents.length() == dominators.length() && dominators.length() == sizes.length() + 2;
                if (retainedSizes) calculateRetainedSizes(referents, dominators, sizes, rsBuffer);
                else {
                    try {
                        // The native call works on raw addresses; allocate hands over rsBuffer's
                        // memory, and the finally block pairs it with free even if the call
                        // throws.
                        calculateRetainedSizes0(referents.address(), referents.length(), dominators.address(), sizes.address(), rsBuffer.allocate());
                    } finally {
                        rsBuffer.free();
                    }
                }
            }
            // rsBuffer now holds each node's retained size and is shared with the session before
            // the tree is written from it.
            session.setRetainedSizes(rsBuffer);

            reporter.setState(ProgressReporter.Phase.DOMINATOR_TREE);

            File dominatorFile;
            // With an analysis directory the tree goes to the fixed name dominator.dat there;
            // otherwise it goes to a fresh temp file.
            if (session.getAnalysisDir() != null) {
                dominatorFile = new File(session.getAnalysisDir(), "dominator.dat");
            } else {
                dominatorFile = File.createTempFile("jpdom", ".tmp", FileContentReader.getTempDirectory());
            }

            NativeArrayBase index = DominatorFile.createIndex(session);
            DominatorProgressReporter progressReporter = new DominatorProgressReporter(reporter, ProgressStage.STORING_DOMINATOR_TREE);
            if(dominatorWriter) {
                DominatorWriter.writeTree(progressReporter, dominatorFile, index, referents, dominators, rsBuffer);                
            } else {
                writeDominatorTree(progressReporter, dominatorFile, index, referents, dominators, rsBuffer);
            }
            return new DominatorFile(session, dominatorFile, index);
        }
    }


    /**
     * Returns one size per id 0..getMaxId(), read from the saved cache file when present,
     * otherwise derived from each item's offset shifted by ID_SIZE. The cache file is deleted
     * after loading, so a second call rebuilds from item data.
     */
    private NativeIntStore createNodeArray() throws IOException {
        NativeIntStore sizes;
        int nodeCount = session.getMaxId() + 1;
        if (sizesCacheFile != null) {
            sizes = new NativeIntStore(1, nodeCount, sizesCacheFile);
            sizesCacheFile.delete();
        } else {
            sizes = new NativeIntStore(nodeCount);
            for (int id = 0; id <= session.getMaxId(); id++) {
                try {
                    sizes.set(id, Bits.shiftToInt(session.getItemData(id).getOffset(), HeapAnalysisSession.ID_SIZE));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                session.flushProgress();
            }
        }
        return sizes;
    }


    /**
     * Writes the tree through native code, which reports progress by calling
     * DominatorProgressReporter.METHOD on progressReporter; the returned count is checked
     * afterwards for a native I/O failure code.
     */
    private static void writeDominatorTree(DominatorProgressReporter progressReporter, File file, NativeArrayBase index, NativeIntStore referents, NativeIntStore dominators, NativeArrayBase rsBuffer) throws IOException {
        progressReporter.progress(0);
        long count;
        try {
            count = writeDominatorTree0(progressReporter, DominatorProgressReporter.METHOD, FileContentReader.readBytes(file, true), index.allocate(), referents.address(), referents.length(), dominators.address(), rsBuffer.allocate());
        } catch (NativeIoException e) {
            // On a native I/O failure the partial file is deleted, retried once after 200 ms, and
            // left to deleteOnExit if still present; the original exception is always rethrown.
            if (!file.delete()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            throw e;
        } finally {
            // Memory obtained from allocate for the native call is freed here whether the write
            // succeeded or failed.
            index.free();
            rsBuffer.free();
        }
        NativeMethods.checkNativeIoException(count, "write dominator");
    }


    // Iterative post-order walk of the dominator tree; each finished node adds its retained size to its parent
    private void calculateRetainedSizes(NativeIntStore referents, NativeIntStore dominators, NativeIntStore sizes, NativeArrayBase rsBuffer) {
        // stack and iterators are parallel arrays: slot k holds a node on the current path and the
        // iterator over its remaining children.
        int stackSize = 0;
        int stackCapacity = 2048;
        int[] stack = new int[stackCapacity];
        ChildIterator[] iterators = new ChildIterator[stackCapacity];

        int root = RetainedSizeCalculator.rootIndex;
        ChildIterator iterator = new ChildIterator(root, referents);
        stack[stackSize] = root;
        iterators[stackSize] = iterator;
        stackSize++;
        while (stackSize > 0) {
            int current = stack[stackSize - 1];
            iterator = iterators[stackSize - 1];
            if (iterator.hasNextChild()) {
                int child = iterator.nextChild(referents, dominators);
                ChildIterator iterator2 = new ChildIterator(child, referents);
                // Only non-negative node ids have a slot in sizes and rsBuffer; a child's entry
                // starts as its own size widened to long by ID_SIZE.
                if (child >= 0) {
                    rsBuffer.set(child, Bits.shiftToLong(sizes.get(child), HeapAnalysisSession.ID_SIZE));
                }

                // When full, both arrays double and the old half is copied in, e.g. 2048 grows to
                // 4096 with 2048 entries kept.
                if (stackSize == stackCapacity) {
                    stackCapacity <<= 1;
                    int[] oldStack = stack;
                    stack = new int[stackCapacity];
                    System.arraycopy(oldStack, 0, stack, 0, stackCapacity >> 1);

                    ChildIterator[] oldIterators = iterators;
                    iterators = new ChildIterator[stackCapacity];
                    System.arraycopy(oldIterators, 0, iterators, 0, stackCapacity >> 1);
                }
                stack[stackSize] = child;
                iterators[stackSize] = iterator2;
                stackSize++;
            } else {
                // A node is popped only after all its children were popped, so its rsBuffer entry
                // is final when it is added into the parent.
                stackSize--;
                if (stackSize > 0) {
                    int parent = stack[stackSize - 1];
                    
                    if (parent >= 0) {
                        rsBuffer.set(parent, rsBuffer.get(parent) + rsBuffer.get(current));
                    }
                }
            }
        }
    }


    /**
     * Removes the saved size file when buildDominatorTree was not run to consume it.
     */
    public void deleteTempFile() {
        if (sizesCacheFile != null && sizesCacheFile.isFile()) sizesCacheFile.delete();
    }
    
    
    private native static long writeDominatorTree0(Object progressReporter, Method writeProgressMethod, byte[] filePath, long indexPtr, long referentsPtr, long referentCount, long dominatorsPtr, long rsBufferPtr);
    private native static void calculateRetainedSizes0(long referentsPtr, long referentCount, long dominatorsPtr, long sizesPtr, long rsBufferPtr);


    /**
     * Walks the children of one node: the run of slots whose referents value equals nodeIndex + 2,
     * yielding the node id stored in dominators at each such slot.
     */
    private static class ChildIterator {
        final int nodeIndex;
        int childIndex;


        ChildIterator(int nodeIndex, NativeIntStore referents) {
            this.nodeIndex = nodeIndex;
            childIndex = findFirstChild(nodeIndex + 2, referents);
        }

        public boolean hasNextChild() {
            // A childIndex of 0 or below means no child is left; nextChild sets -1 once the run
            // ends.
            return childIndex > 0;
        }


        public int nextChild(NativeIntStore referents, NativeIntStore dominators) {
            if (childIndex < 0) throw new NoSuchElementException();
            int nextNodeIndex = dominators.get(childIndex++);
            // Iteration stops at the end of the store or at the first slot whose referents value
            // is no longer nodeIndex + 2.
            if (childIndex >= referents.length() || referents.get(childIndex) != nodeIndex + 2) childIndex = -1;
            return nextNodeIndex;
        }


        int findFirstChild(int dominatorIndex, NativeIntStore referents) {
            // The binary search may land anywhere inside a run of equal values, so the loop steps
            // back to its first slot, never below slot 1.
            int firstDomIndex = (int) NativeArrays.binarySearch(referents, dominatorIndex);
            while (firstDomIndex > 1 && referents.get(firstDomIndex - 1) == dominatorIndex) {
                firstDomIndex--;
            }
            return firstDomIndex;
        }
    }
}
