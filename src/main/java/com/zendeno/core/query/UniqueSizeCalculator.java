package com.zendeno.core.query;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.nativearray.IntStack;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.util.sets.ReferenceCursor;
import com.zendeno.core.util.sets.ConfiguredIntSet;

import java.io.IOException;

/**
 * This class helps computing unique sizes. For each object all children are computed, and then all
 * dependencies of all children. The dependencies etc. are each computed incrementally, so that
 * objects that are reachable via multiple paths will have the common part computed only once,
 * removing the need to explicitly compute sets.
 */
public class UniqueSizeCalculator {
    /**
     * Callback invoked once per child before it is processed.
     */
    public interface Step {
        void step();
    }

    /**
     * Children of one item, stored with the base value used in referenceIndex to mark dependencies
     * of the same item.
     */
    public abstract static class ChildList {
        int base;

        private ChildList(int base) {
            this.base = base;
        }

        public int getListIndex() {
            return base;
        }

        public abstract int size();

        public abstract int get(int index);

        public abstract void add(int value);
    }

    private static class BitmapChildList extends ChildList {
        private final NativeIntStore bitmap;
        private int count;

        private BitmapChildList(int base, int size) {
            super(base);
            bitmap = new NativeIntStore(size);
        }

        @Override
        public int get(int index) {
            return bitmap.get(index);
        }

        @Override
        public void add(int value) {
            // Adding past the capacity given at construction throws instead of growing.
            if (count >= bitmap.length()) {
                throw new IndexOutOfBoundsException();
            }
            bitmap.set(count++, value);
        }

        /**
         * Size is the fixed capacity, not the number added, so unfilled slots are still read; the
         * same holds for ArrayChildList.
         */
        @Override
        public int size() {
            return (int) bitmap.length();
        }
    }

    private static class ArrayChildList extends ChildList {
        private final int[] values;
        private int count;

        private ArrayChildList(int base, int size) {
            super(base);
            values = new int[size];
        }

        @Override
        public int get(int index) {
            return values[index];
        }

        @Override
        public void add(int value) {
            values[count++] = value;
        }

        @Override
        public int size() {
            return values.length;
        }
    }

    /**
     * Holds one value; add overwrites it and get ignores the index. It reads -1 until set.
     */
    private static class SingleChildList extends ChildList {
        int value = -1;

        private SingleChildList(int base) {
            super(base);
        }

        @Override
        public int get(int index) {
            return value;
        }

        @Override
        public void add(int v) {
            value = v;
        }

        @Override
        public int size() {
            return 1;
        }
    }

    private final HeapAnalysisSession snapshot;
    private final NativeIntStore referenceIndex;
    private final ChildList children;

    /**
     * @param snapshot the snapshot this calculator is used with
     * @param referenceIndex represents for each item a number that is used to find out whether
     * the item is part of dependencies for any child. For each item a value of 0 means it is
     * a child of the item generating the dependencies. Other numbers identify the chain in which
     * it was encountered.
     * @param children the list of all children of the item for which dependencies are computed
     */
    public UniqueSizeCalculator(HeapAnalysisSession snapshot, NativeIntStore referenceIndex, ChildList children) {
        this.snapshot = snapshot;
        this.referenceIndex = referenceIndex;
        this.children = children;
    }

    /**
     * return the sum of unique sizes for all children
     */
    public long calculate(Step step) throws IOException {
        long result = 0;

        final ReferenceCursor unique = new ConfiguredIntSet();
        final ReferenceCursor nonUnique = new ConfiguredIntSet();

        try (IntStack queue = new IntStack()) {
            // dominator tree contains unique sizes which accimulate up to the chld
            DominatorFile dominatorTree = snapshot.getDominatorTree();

            int childCount = children.size();
            int base = children.getListIndex();
            for (int i = 0; i < childCount; i++) {
                step.step();
                int child = children.get(i);

                // The dominator chain is walked upward, each step yielding the next ancestor until
                // a negative value ends it.
                int item = dominatorTree.retainedSize(child);

                boolean childIsUnique = true;

                // Items on the current path are queued so they can be classified together once the
                // path's status is known.
                while (item > -1) {
                    queue.push(item);

                    // items receiving the base counter as reference index will not be unique because they
                    // are already encountered when computing the dependency of another child
                    if (nonUnique.contains(item) || referenceIndex.get(item) == base) {
                        // child is not unique - we can no longer use dominator tree, but continue adding nonUnique in loop below
                        childIsUnique = false;

                        // The whole pending path is moved to nonUnique, so later children meeting
                        // any of it stop early.
                        while (!queue.isEmpty()) {
                            nonUnique.add(queue.pop());
                        }
                        break;
                    }
                    // Reaching an already unique path ends the walk; the rest of that chain was
                    // checked before.
                    if (unique.contains(item)) {
                        // child is unique and joins a unique path from unique root to here
                        break;
                    }
                    item = dominatorTree.retainedSize(item);
                }

                if (childIsUnique) {
                    // Only unique children add their retained size; the pending path then joins
                    // the unique set.
                    result += snapshot.getRetainedSizeOf(child);
                    while (!queue.isEmpty()) {
                        unique.add(queue.pop());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks storage by size: 1 uses a single field, 2 to 19 a Java array, 20 and above native
     * memory.
     */
    public static ChildList newChildList(int base, int size) {
        if (size == 1) {
            return new SingleChildList(base);
        } else if (size < 20) {
            return new ArrayChildList(base, size);
        } else {
            return new BitmapChildList(base, size);
        }
    }

}
