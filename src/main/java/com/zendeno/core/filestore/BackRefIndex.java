/*
 * Records, for each source id, the ids that reference it, kept in two tiers. The first three links
 * live in the owner's size map row (a SlotTable where -1 means empty). A fourth link moves all of
 * them into an in-memory IdTree in entries, and a collection reaching listThreshold moves into a
 * pooled IntFileStore collection. Once a key is in entries, every lookup reads it there instead of
 * the slot row. Weak links are stored as -3 - id and decoded or skipped during iteration. applySet
 * drops links to ids whose bit is clear in a BitSet, and getFile and load write and read the
 * entries map in the analysis directory.
 */
package com.zendeno.core.filestore;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.sets.SetIo;
import com.zendeno.core.util.sets.SystemProperties;
import com.zendeno.core.util.intcollection.FileIntCollection;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

public class BackRefIndex implements FileProvider {
    /**
     * Sources that hold more than three links. A key here overrides that source's slot row in
     * hasReference, sizeOf, iterate and addItem, even though the row keeps its old three values.
     */
    private IntMap<IntCollection> entries;
    private IntFileStore overflowStore;
    private HeapAnalysisSession owner;
    /**
     * Size at which addItem moves an in-memory collection into the overflow store.
     */
    private static int listThreshold = 500;
    /**
     * One cursor shared by every iterate call on this index, so each new call rewinds it.
     */
    private LinkCursor linkCursor = new LinkCursor();

    public static final String BACK_REF_FILE = "backref.dat";
    public static final String BACK_REF_LP_FILE = "backreflp.dat";

    /**
     * Block size and direct flag for every IntFileStore this class creates, read from system
     * properties with the store's default block size and true as fallbacks.
     */
    private static final int poolBlockSize = SystemProperties.getIntProperty("incomingPoolBlock", IntFileStore.DEFAULT_BLOCK_SIZE);
    private static final boolean poolDirect = SystemProperties.getBooleanProperty("incomingPoolDirect", true);

    public BackRefIndex(HeapAnalysisSession owner) throws IOException {
        this.owner = owner;
        entries = new HashIntMap<IntCollection>();
        File dir = owner.getAnalysisDir();
        // Without an analysis directory the pool goes to a temp file deleted on close. With one,
        // an existing backref.dat means a saved index is loaded instead of a new pool being
        // created.
        if (dir != null) {
            if (new File(dir, BACK_REF_FILE).isFile()) {
                load();
            } else {
                // When pooling, the pool uses a separate .all file that is deleted on close;
                // otherwise it is created under the name load reopens.
                if (owner.isPooling()) {
                    overflowStore = IntFileStore.create(new File(dir, BACK_REF_LP_FILE + ".all"),
                            poolBlockSize, poolDirect).setDeleteOnClose(true);
                } else {
                    overflowStore = IntFileStore.create(new File(dir, BACK_REF_LP_FILE),
                            poolBlockSize, poolDirect);
                }
            }
        } else {
            overflowStore = IntFileStore.create(File.createTempFile("jbp", ".dat", FileContentReader.getTempDirectory()),
                    poolBlockSize, poolDirect).setDeleteOnClose(true);
        }
    }

    /**
     * look for incoming references
     */
    public boolean hasReference(int ref, SlotTable.Links links) {
        // The caller passes the slot row. An entries collection takes precedence, and an empty one
        // answers false without looking at the row.
        IntCollection col = entries.get(ref);
        if (col != null) {
            return !col.isEmpty();
        }
        // Slots fill in order, so an empty first slot means the row holds no links.
        return links != null && links.getFirst() != -1;
    }

    public int sizeOf(int ref) {
        IntCollection col = entries.get(ref);
        if (col != null) {
            return col.size();
        }
        try {
            // getSlot returns the table's shared cursor, so the row is read at once, before
            // another getSlot call can move it.
            SlotTable.Links links = owner.getSizeMap().getSlot(ref);
            if (links == null) {
                return 0;
            }
            // Counts by the highest filled slot, relying on slots filling left to right: a row
            // with second set and third empty gives 2. An IOException is printed and reported as
            // 0.
            if (links.getThird() != -1) {
                return 3;
            }
            if (links.getSecond() != -1) {
                return 2;
            }
            if (links.getFirst() != -1) {
                return 1;
            }
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns null when the source has neither an entries collection nor a slot row. Otherwise the
     * raw iterator is wrapped in FilteredCursor, so weak links are handled the same way in both
     * tiers.
     */
    public IntIterator iterate(int ref, boolean incomingFilter, boolean resettable) throws IOException {
        final IntIterator it;

        IntCollection col = entries.get(ref);
        if (col != null) {
            it = col.iterator();
        } else {
            SlotTable.Links links = owner.getSizeMap().getSlot(ref);

            if (links != null) {
                // The row comes from the table's shared cursor; copying keeps this iterator on
                // ref's row when later getSlot calls move that cursor.
                links = links.copy();
                if (resettable) {
                    // linkCursor is one shared instance. Without resettable the caller gets it
                    // directly, and the next iterate call rewinds it. copy() gives a separate
                    // position over the same row.
                    it = linkCursor.wrap(links).copy();
                } else {
                    it = linkCursor.wrap(links);
                }
            } else {
                it = null;
            }
        }
        if (it == null) {
            return null;
        }

        return new FilteredCursor(it, incomingFilter);
    }

    private static class FilteredCursor implements IntIterator {
        private IntIterator it;
        private boolean incomingFilter;
        /**
         * -1 marks that no value is buffered. An underlying value of -1 is therefore passed over,
         * and next() on an exhausted cursor returns -1.
         */
        private int available = -1;

        public FilteredCursor(IntIterator it, boolean incomingFilter) {
            this.it = it;
            this.incomingFilter = incomingFilter;
        }

        @Override
        public boolean hasNext() {
            advance();
            return available != -1;
        }

        @Override
        public int next() {
            advance();
            int tmp = available;
            available = -1;
            return tmp;
        }

        // weak links are stored as -3 - id; they are decoded only when incomingFilter is set, otherwise skipped
        private void advance() {
            while (available == -1) {
                if (!it.hasNext())
                    break;

                int i = it.next();
                // Values -2 and above are plain ids; anything from -3 down is a weak link.
                // Example: weak id 5 is stored as -8, and -3 - (-8) gives 5 back.
                if (i > -3) {
                    available = i;
                } else {
                    if (incomingFilter) {
                        available = -3 - i;
                    }
                }
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks the up to three slots of one row, stopping at the first empty slot. cursor counts the
     * slots already returned, from 0 to 3.
     */
    public class LinkCursor implements IntIterator, Cloneable {
        private SlotTable.Links link;
        private int cursor;

        public LinkCursor wrap(SlotTable.Links link) {
            cursor = 0;
            this.link = link;
            return this;
        }

        @Override
        public boolean hasNext() {
            if (cursor == 0) {
                return link.getFirst() != -1;
            }
            if (cursor == 1) {
                return link.getSecond() != -1;
            }
            if (cursor == 2) {
                return link.getThird() != -1;
            }
            return false;
        }

        @Override
        public int next() {
            // Increments first, so the first call returns slot one and a fourth call throws.
            cursor++;
            if (cursor == 1) {
                return link.getFirst();
            }
            if (cursor == 2) {
                return link.getSecond();
            }
            if (cursor == 3) {
                return link.getThird();
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public LinkCursor copy() {
            try {
                // A shallow clone: the copy keeps its own cursor position but shares the same
                // Links object.
                return (LinkCursor) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }

    public void addItem(int target, int source, boolean weak) throws IOException {
        // -1 marks a missing source, so nothing is recorded.
        if (source == -1) {
            return;
        }
        IntCollection col = entries.get(source);
        if (weak) {
            // Weak targets are encoded so they never collide with ids of -2 and above;
            // FilteredCursor and isDangling undo the encoding.
            target = -3 - target;
        }
        if (col != null) {
            int size = col.size();
            // Collections in entries start with four items from addLink and grow in memory. When
            // one holds 500 or 501 items and is not file-backed, its items are copied into a new
            // pool collection, which replaces it before the add.
            if (size == listThreshold || size == listThreshold + 1) {
                if (!(col instanceof FileIntCollection)) {
                    IntCollection nlist = overflowStore.createCollection();
                    nlist.addAll(col);
                    entries.put(source, nlist);
                    col = nlist;
                }
            }
            col.add(target);
        } else {
            // No entries collection exists yet, so the link goes into the slot row.
            addLink(target, source);
        }
    }

    private void addLink(int target, int source) throws IOException {
        SlotTable.Links links = owner.getSizeMap().getSlot(source);
        // When the source has no row, the link is dropped.
        if (links != null) {
            int first = links.getFirst();
            if (first == -1) {
                links.setFirst(target);
            } else {
                int second = links.getSecond();
                if (second == -1) {
                    links.setSecond(target);
                } else {
                    int third = links.getThird();
                    if (third == -1) {
                        links.setThird(target);
                    } else {
                        // All three slots are full, so the three old links and the new one go into
                        // an IdTree under the source key. The row is left as is, since entries now
                        // takes precedence.
                        IntCollection nlist = new IdTree();
                        nlist.add(first);
                        nlist.add(second);
                        nlist.add(third);
                        nlist.add(target);
                        entries.put(source, nlist);
                    }
                }
            }
        }
    }

    /**
     * Prints a histogram of collection sizes for sources in entries only; sources whose links
     * still fit in a slot row are not counted.
     */
    public void printStatistics() {
        int maxLength = 0;

        IntMapIterator it = this.entries.iterator();
        while (it.hasNext()) {
            it.next();
            if (((IntCollection) it.value()).size() > maxLength) {
                maxLength = ((IntCollection) it.value()).size();
            }
        }

        System.out.println("maxLength: " + maxLength + ", count: " + entries.size());

        int[] counts = new int[maxLength + 1];

        it = this.entries.iterator();
        while (it.hasNext()) {
            it.next();
            counts[((IntCollection) it.value()).size()]++;
        }

        int total = 0;
        for (int i = 1; i < counts.length; i++) {
            int count = counts[i];
            total += i * count;
            if (count > 0) {
                System.out.println(i + ": " + count);
            }
        }

        // Uses integer arithmetic: the printed average is the mean collection size times 100,
        // truncated. Example: sizes 4 and 7 give total 11, and 1100 / 2 = 550.
        double average = total * 100 / entries.size();
        System.out.println("average: " + average + ", total: " + total);

        int total2 = 0;
        // Sums the links held by collections smaller than 500; the next loop counts collections of
        // 500 or more.
        for (int i = 1; i < Math.min(counts.length, 500); i++) {
            total2 += i * counts[i];
        }

        System.out.println("entries below 500: " + total2);

        total2 = 0;
        for (int i = 500; i < counts.length; i++) {
            total2 += counts[i];
        }
        System.out.println("lists above 500: " + total2);
        System.out.println("maxLength: " + maxLength + ", count: " + entries.size());
    }

    public void close() {
        try {
            overflowStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("Duplicates")
	private void load() throws IOException {
        // Opens the pool written under backreflp.dat and reads the format getFile writes: a count,
        // then for each source its key, a flag, and either a pool collection or inline SetIo data.
        overflowStore = IntFileStore.open(new File(owner.getAnalysisDir(), BACK_REF_LP_FILE));
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(owner.getAnalysisDir(), BACK_REF_FILE))));
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            IntCollection nlist;
            if (in.readBoolean()) {
                nlist = overflowStore.readCollection(in);
            } else {
                nlist = SetIo.read(in);
            }
            entries.put(key, nlist);
        }
        in.close();
    }

    @SuppressWarnings("Duplicates")
	@Override
    public File getFile() throws IOException {
        File referrers = new File(owner.getAnalysisDir(), BACK_REF_FILE);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(referrers)));
        // Written in the order load reads it back. File-backed collections are written by their
        // own writeTo and read back through the pool's readCollection.
        out.writeInt(entries.size());
        IntMapIterator it = entries.iterator();
        while (it.hasNext()) {
            it.next();
            out.writeInt(it.key());
            if (it.value() instanceof FileIntCollection) {
                out.writeBoolean(true);
                ((FileIntCollection)it.value()).writeTo(out);
            } else {
                out.writeBoolean(false);
                SetIo.write((IntCollection) it.value(), out);
            }
        }
        out.close();
        return referrers;
    }

    /**
     * Decodes a weak link, then reports the link as dangling when it names an id whose bit is
     * clear in sel. -1 and -2 are never dangling.
     */
    private static boolean isDangling(int link, BitSet sel) {
        if (link <= -3) {
            link = -3 - link;
        }
        return link >= 0 && !sel.get(link);
    }

    public void applySet(final BitSet removed) throws IOException {
        // BitSet.size() counts allocated bits, so this returns only for a bitset with no storage.
        // A bitset with storage but no set bits still runs the purge.
        if (removed.size() == 0) {
            return;
        }

        owner.reportProgress(ProgressStage.PURGING_INDEX,0l);

        // Progress 0 to 70 covers this pass over every slot row; the entries pass reports 70 to
        // 100.
        owner.getSizeMap().visit(new SlotTable.Visitor() {
            @Override
            public void visitLinks(int index, SlotTable.Links links) {
                int third = links.getThird();
                int second = links.getSecond();
                int first = links.getFirst();

                // Clears dangling slots from the right and shifts the rest left, so filled slots
                // stay contiguous as sizeOf and LinkCursor expect. Example: first A, second B
                // dangling and third C give A, C, empty.
                if (isDangling(third, removed)) {
                    third = -1;
                    links.setThird(third);
                }
                if (isDangling(second, removed)) {
                    second = third;
                    third = -1;
                    links.setSecond(second);
                    links.setThird(third);
                }
                if (isDangling(first, removed)) {
                    links.setFirst(second);
                    links.setSecond(third);
                    links.setThird(-1);
                }
            }

            @Override
            public void onProgress(int progress) {
                owner.reportProgress(ProgressStage.PURGING_INDEX, (int) (progress * 0.7f));
            }
        });

        // The old pool is finished before its collections are read below.
        overflowStore.finish();

        IntFileStore nos;
        if (owner.getAnalysisDir() == null) {
            nos = IntFileStore.create(File.createTempFile("jbp", ".dat", FileContentReader.getTempDirectory()), poolBlockSize, poolDirect).setDeleteOnClose(true);
        } else {
            nos = IntFileStore.create(new File(owner.getAnalysisDir(), BACK_REF_LP_FILE), poolBlockSize, poolDirect);
        }

        int tick = 0;
        IntMapIterator it = entries.iterator();
        while (it.hasNext()) {
            // Inside the loop entries is not empty, so the division is defined. tick grows to at
            // most entries.size() - 1, which keeps the value under 100.
            owner.reportProgress(ProgressStage.PURGING_INDEX, 70 + (tick++ * 30 / entries.size()));
            it.next();
            IntCollection ol = (IntCollection) it.value();
            // Pool collections are rebuilt in the new store without dangling links, because the
            // old store is closed afterwards. In-memory collections are filtered in place.
            if (ol instanceof FileIntCollection) {
                IntCollection nol = nos.createCollection();
                IntIterator it2 = ol.iterator();
                while (it2.hasNext()) {
                    int v = it2.next();
                    if (isDangling(v, removed)) {
                        continue;
                    }
                    nol.add(v);
                }
                it.setValue(nol);
            } else {
                IntIterator it2 = ol.iterator();
                while (it2.hasNext()) {
                    int v = it2.next();
                    if (isDangling(v, removed)) {
                        it2.remove();
                    }
                }
            }
        }

        // Replaces the old pool; every collection read from it has been rebuilt in nos by now.
        overflowStore.close();
        overflowStore = nos;
    }

    public void flush() throws IOException {
        // Finishes the pool; applySet does the same before it reads pool collections.
        overflowStore.finish();
    }

    /**
     * Completes the pooled collections once all links are added, before the index is read.
     */
    public void sort() throws IOException {
        flush();
    }

    /**
     * Writes the index into the analysis directory, where the constructor loads it back.
     */
    public void save() throws IOException {
        getFile();
    }

    /**
     * Asks each collection that is a FileProvider to write its file. The returned files are
     * discarded, and the index itself is not written.
     */
    public void saveAll() throws IOException {
        IntMapIterator it = entries.iterator();
        while (it.hasNext()) {
            it.next();
            if (it.value() instanceof FileProvider) {
                ((FileProvider)it.value()).getFile();
            }
        }
    }
}
