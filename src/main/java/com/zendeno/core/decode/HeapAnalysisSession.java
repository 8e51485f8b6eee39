/*
 * Builds, caches and queries an index of a heap dump. initialize asks CacheValidator whether the
 * .analysis directory next to the cache location matches the dump. If it does not, a background
 * thread runs build: the subclass's scan passes give each item a dense index, references and
 * referrers are recorded, dominators and retained sizes may be computed, and the result may be
 * stored through getFile. If it does match, loadAnalysis reads those files back instead. The
 * caller waits only until the BLOCKING phase, and queries that need later results call awaitStage
 * themselves. Commands come through supports, execute and fillSelected, build or read ObjectIdSet
 * pages kept in idSets with page 0 as the base set, and share itemStore, addressIndex, setIndex
 * and the per-class layouts that setLastGroup resets.
 */
package com.zendeno.core.decode;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.core.decode.index.AddressIndex;
import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.filestore.SlotTable;
import com.zendeno.core.filestore.BackRefIndex;
import com.zendeno.core.heap.grouping.ClassGrouping;
import com.zendeno.core.heap.grouping.InspectionRunner;
import com.zendeno.core.lists.ObjectListView;
import com.zendeno.core.lists.FilteredObjectList;
import com.zendeno.core.memory.Bits;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.IndexWriter;
import com.zendeno.core.dump.outgoing.OutgoingStore;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.dump.outgoing.TypedObjectIndex;
import com.zendeno.core.query.CacheValidator;
import com.zendeno.core.query.HeapHistogram;
import com.zendeno.core.query.HeapQueryRunner;
import com.zendeno.core.query.ObjectGraph;
import com.zendeno.core.query.ReferrerSearch;
import com.zendeno.core.query.ShortestPathFinder;
import com.zendeno.core.query.UniqueSizeCalculator;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.d.references.ReferenceCollector;
import com.zendeno.core.heap.AnnotatedReference;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ItemGroup;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.session.AnalysisError;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.data.ResultException;
import com.zendeno.core.data.IndexedListRecord;
import com.zendeno.core.data.FlaggedListRecord;
import com.zendeno.core.data.ObjectRecordResponse;
import com.zendeno.core.data.ObjectRecordReply;
import com.zendeno.core.data.RangedItemList;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.FilteredItemList;
import com.zendeno.core.data.ThreadResponse;
import com.zendeno.core.data.ClassRecordsResponse;
import com.zendeno.core.data.RecordStatusResponse;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.RecordCollectionResponse;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.recording.IdFlagPair;
import com.zendeno.core.report.request.RecordRequest;
import com.zendeno.core.report.request.ClassRecordRequest;
import com.zendeno.core.protocol.request.heap.ClassLoaderRequest;
import com.zendeno.core.report.request.ObjectRecordRequest;
import com.zendeno.core.report.request.ToggleRequest;
import com.zendeno.core.report.request.ProfileFieldRequest;
import com.zendeno.core.report.request.EnabledRequest;
import com.zendeno.core.report.request.RelationRequest;
import com.zendeno.core.report.request.BaseRequest;
import com.zendeno.core.report.request.DualIdRequest;
import com.zendeno.core.report.request.GroupedRequest;
import com.zendeno.core.report.request.NullableLongRequest;
import com.zendeno.core.report.request.ItemCountRequest;
import com.zendeno.core.report.request.LongValueRequest;
import com.zendeno.core.report.request.IdCollectionRequest;
import com.zendeno.core.protocol.request.heap.OwnerFilterGroupRequest;
import com.zendeno.core.protocol.request.heap.OwnerFilterRequest;
import com.zendeno.core.report.request.PathQuery;
import com.zendeno.core.report.request.ReferenceQuery;
import com.zendeno.core.report.request.QueryRequest;
import com.zendeno.core.report.request.FilteredIdSetRequest;
import com.zendeno.core.report.request.ClassBundleRequest;
import com.zendeno.core.report.request.StackFrameRequest;
import com.zendeno.core.a.d.query.grouping.InspectionRequest;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.io.IoUtils;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lists.IntArrayList;
import com.zendeno.core.util.collections.lists.IntList;
import com.zendeno.core.util.collections.primitive.IntLongIterator;
import com.zendeno.core.util.collections.primitive.IntLongHashMap;
import com.zendeno.core.util.collections.primitive.IntLongMap;
import com.zendeno.core.util.collections.primitive.LongIntHashMap;
import com.zendeno.core.util.collections.primitive.LongIntMap;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.sets.BitSetIntSet;
import com.zendeno.core.util.sets.ReferenceCursor;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.sets.BoundedSet;
import com.zendeno.core.util.sets.BoundedList;
import com.zendeno.core.util.sets.SystemProperties;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Subclasses supply the dump format through runScan, createItemFactory and scan. Dense item
 * indices, handed out by itemStore while scanning, are the ids most methods take. The
 * address-keyed ids of getIdForAddress are a separate numbering.
 */
public abstract class HeapAnalysisSession implements AnalysisSession, FileProvider {
    public static final int STACK_MARKER = -3;
    public static final int UNKNOWN_ID = -1;
    /**
     * Pseudo-referrer stored in setIndex for items that are pending roots.
     * createIncomingReferences turns it into root records through collectRoots instead of reading
     * it as an item index.
     */
    public static final int ROOT_MARKER = -2;
    public static final Long UNKNOWN_ID_LONG = Long.valueOf(-1);
    public static final Long NULL_REFERENCE = UNKNOWN_ID_LONG;
    public static final Long SKIPPED_VALUE = Long.valueOf(-2);
    /**
     * Block size for instances.dat, read once from the instancePoolBlock system property.
     * instancePoolDirect likewise sets the direct flag passed to IntFileStore.create.
     */
    private static final int INSTANCE_POOL_BLOCK =
            SystemProperties.getIntProperty("instancePoolBlock", IntFileStore.DEFAULT_BLOCK_SIZE);
    private static final boolean INSTANCE_POOL_DIRECT =
            SystemProperties.getBooleanProperty("instancePoolDirect", true);
    /**
     * Block size for every set store, both sets.dat and the temporary set files. It defaults to
     * eight times the instance store block size.
     */
    private static final int SET_POOL_BLOCK =
            SystemProperties.getIntProperty("setPoolBlock", IntFileStore.DEFAULT_BLOCK_SIZE * 8);
    /**
     * Shift amount handed to Bits.shiftToInt when computeReferences packs an item offset into
     * retainedCalc.
     */
    public static final int ID_SIZE = Bits.log2(4);
    /**
     * Divides dominator children into large and small. A child is large when its retained size is
     * at least the parent's retained size divided by this value. With the default 200 and a parent
     * of 10,000 bytes, the cut is at 50 bytes.
     */
    private static final int BIGGEST_MIN_SIZE_DIVIDER =
            SystemProperties.getIntProperty("biggestObjects.minSizeDivider", 200);
    public static final boolean DEBUG_HEAP_DUMP =
            SystemProperties.getBooleanProperty("debugHeapDump", false);
    public static final int FAKE_REFERENCE_MARKER = -2;
    public static final int DEFAULT_ID_SIZE = 4;
    private static final int CACHE_CAPACITY = 512;
    /**
     * Maps each dense item index to the OutgoingStore that holds the item's type, size, dump
     * address and outgoing references. Filled by the scan passes and sealed before lookups are
     * built.
     */
    private final TypedObjectIndex itemStore = new TypedObjectIndex();
    // starts with 1 so 0 can be used for empty items
    private int nextId = 1;
    /**
     * Filled by initClassMap from objectCache. Supplies the class data for items that carry no
     * class of their own, looked up by their value kind.
     */
    protected Map<HeapValueType, ClassData> classesByKind;
    /**
     * Set from bit 0x20 of the flags or read from main.dat. When on, build reduces page 0 to
     * reachable items, and markAsShown adds class instances only when add is false.
     */
    protected boolean pooling = false;
    protected boolean reachableOnly = false;
    protected boolean recordsFlag;
    protected boolean sortFlag;

    /**
     * Sets how much of each record the reader decodes. isWithId is false only for TYPE_ONLY, which
     * the first scan pass uses to count items.
     */
    public enum ScanMode {
        TYPE_ONLY(false), TYPE_AND_ID(true), FULL(true);

        private final boolean withId;

        ScanMode(boolean withId) {this.withId = withId;}

        public boolean isWithId() {return withId;}
    }

    /**
     * Callbacks from scan: one for each decoded item, one for root entries and one for addresses.
     * computeReferences keeps the visitAddress value in its counter, where the next writeValue
     * records it with the item.
     */
    public static abstract class Visitor {
        public abstract void visitItem(HeapItem item) throws IOException;

        public abstract void visitPendingItem(com.zendeno.core.decode.HeapItem item) throws IOException;

        public abstract void visitAddress(long address) throws IOException;
    }

    /**
     * Converts between dump addresses and class-list addresses: toLocalAddress decodes and
     * toGlobalAddress encodes.
     */
    private LongMapper addressTranslator;
    /**
     * Exists only between initLookups and the end of computeReferences, which sets it to null
     * after the full scan.
     */
    private ReferenceCounter counter;
    protected AddressIndex addressIndex;
    /**
     * Referrer index. For each item index it holds the indices that point at the item, plus
     * ROOT_MARKER for pending roots.
     */
    protected BackRefIndex setIndex;
    /**
     * Per-item slot table sized to the item count. getMaxId reads it, and a disk-backed table
     * triggers the memory warning in initLookups.
     */
    protected SlotTable sizeMap;
    protected boolean hideSystemClasses = false;
    private HeapHistogram chronoData;
    private ReferenceCollector cumulativeRefs;
    private InspectionRunner heapNodes;
    /**
     * Page whose class counts currently sit in the class layouts. setLastGroup zeroes every layout
     * when it changes, and createClassesResult recomputes counts only for a page other than this
     * one.
     */
    protected int lastGroup = 0;
    private ObjectGraph outgoingRefs;
    private final long dumpTime;
    protected AbstractDataReader heapIndex;
    protected boolean truncated = false;
    /**
     * addressIds and idAddresses form a two-way map kept in step by getIdForAddress and
     * loadAnalysis. 0 is never a key, because it stands for the null address.
     */
    private LongIntMap addressIds = new LongIntHashMap();
    private File heapFile;
    protected long timestamp;
    private IntLongMap idAddresses = new IntLongHashMap();
    protected boolean usesIds = true;
    protected boolean retainedEnabled = true;
    /**
     * Holds the items that addReference sets aside as roots in a truncated dump. main.dat stores
     * it just before page 0.
     */
    private ObjectIdSet rootSet;
    /**
     * Root entries whose ids were rewritten to item indices during computeReferences. collectRoots
     * scans them one by one.
     */
    private List<com.zendeno.core.decode.HeapItem> pendingItems = new ArrayList<com.zendeno.core.decode.HeapItem>();
    /**
     * Compared with an item's count when the dump is truncated. Matching items become roots in
     * addReference, and collectSummaries leaves them out unless all items are requested.
     */
    protected int mode_index = 0;
    protected final NameMapper config;
    private boolean keepTemp;
    private final boolean diskBased;
    private int idSize;
    /**
     * Query pages indexed by level. Page 0 is the base set of the analysis; later entries come
     * from createPage, and replacePage swaps an entry in place.
     */
    private List<ObjectIdSet> idSets = new ArrayList<ObjectIdSet>();
    /**
     * Class objects keyed by their class data. Each value is either a clone made in addReference
     * or a dump read back from main.dat.
     */
    private Map<ClassData, ClassDump> itemsByClass =
            new HashMap<ClassData, ClassDump>();
    private ClassData classObject;
    private File originalFile;
    private File analysisDir;
    /**
     * Lazy caches over itemsByClass, keyed by getLength and by class address. getLength serves
     * elsewhere as the class object's item index. Both are built on first use and not refreshed
     * afterwards.
     */
    private transient DefaultObjectLookup<ClassDump> addressCache;
    private transient DefaultObjectLookup<ClassDump> classCache;
    /**
     * Set at the end of a successful build. While it is false, dispose deletes the analysis copy
     * next to originalFile.
     */
    private boolean saved = false;
    /**
     * True when the analysis directory was created under the temp directory, so that dispose
     * deletes it.
     */
    private boolean tempAnalysis = false;
    protected com.zendeno.core.query.RetainedSizeCalculator objectCache;
    /**
     * Per-index store filled during computeReferences for the dominator calculator. It is null
     * when retained sizes are off or the store did not fit into memory, and it is closed as soon
     * as the calculator has been constructed.
     */
    private NativeIntStore retainedCalc;
    private IntFileStore instanceFile;
    /**
     * Scratch store for result pages; rebuildIndex recreates it and it is deleted on close.
     * setsFile holds the pages that are saved.
     */
    private IntFileStore tempSetsFile;
    private IntFileStore setsFile;
    /**
     * Same store as instanceFile; it is passed to class data when instances are added or read.
     */
    private IntFileStore instanceCache;
    private File dumpFile;
    /**
     * Status CacheValidator gives when the cache was not reused. It is returned with
     * HeapDumpSetData results.
     */
    private AnalysisError dumpState;
    /**
     * Where deleteOldAnalysis moved a directory that stood at the cache location without a
     * check.dat file. It is reported with HeapDumpSetData.
     */
    private File backupFile;
    private RecordReader recordReader;
    /**
     * Written by the background thread and read by query threads, hence volatile. Readers copy it
     * into a local before use, and they call awaitStage first when they need it.
     */
    private volatile DominatorFile dominatorTree;
    /**
     * Page named by the last owner-filter dataset request seen in supports. fillSelected filters
     * this page.
     */
    private int selectedSetId;
    /**
     * Extra text sent with every progress report once initLookups finds a disk-backed size map.
     */
    private String memoryWarning;
    private NativeArrayBase retainedSizes;
    /**
     * Runs the build or the load in the background and tracks the phase reached, so other threads
     * can wait for a given phase.
     */
    private ProgressReporter progressState;
    protected AgentConnection progressReporter;
    /**
     * Set when initialize fails before the BLOCKING phase.
     */
    protected boolean failed;
    /**
     * True when some class repeats a field name among its instance fields or among its static
     * fields. It is computed after the full scan and stored in main.dat.
     */
    private boolean duplicateFields;

    /**
     * Runs the format-specific scan passes. A false result stops build before any index is
     * finalized, and nothing is saved.
     */
    protected abstract boolean runScan() throws IOException;

    protected abstract com.zendeno.core.decode.HeapItem createItemFactory();

    /**
     * Implemented per format. It is called with a visitor for items, root entries and addresses,
     * and with a record visitor or null.
     */
    public abstract void scan(ScanMode mode, Visitor visitor, RecordVisitor recordVisitor) throws IOException;

    /**
     * Only stores its arguments. A subclass must call initialize afterwards to open or build the
     * analysis.
     */
    protected HeapAnalysisSession(File heapFile, long dumpTime,
                                  long timestamp,
                                  AgentConnection progressReporter,
                                  LongMapper addressTranslator, int idSize,
                                  RecordReader recordReader,
                                  boolean keepTemp,
                                  boolean diskBased,
                                  NameMapper config) {
        this.heapFile = heapFile;
        this.dumpTime = dumpTime;
        this.timestamp = timestamp;
        this.progressReporter = progressReporter;
        this.addressTranslator = addressTranslator;
        this.idSize = idSize;
        this.recordReader = recordReader;
        this.keepTemp = keepTemp;
        this.diskBased = diskBased;
        this.config = config;
    }

    /**
     * Chooses between loading a cached analysis and building a new one, and starts that work on a
     * background thread. It returns once the work has reached the BLOCKING phase. flags carries
     * single-bit options. analysisCacheDir names the file whose .analysis sibling serves as the
     * cache, or is null to keep the analysis only in temp files.
     */
    protected void initialize(int flags, final File analysisCacheDir) throws IOException {
        // The scratch set store must exist before any page is created, including pages created
        // during the build.
        createTempSetFile();
        objectCache = new com.zendeno.core.query.RetainedSizeCalculator(this);
        // single bits of the analysis flags
        recordsFlag = (flags & 0x80) > 0;
        sortFlag = (flags & 0x100) > 0;
        pooling = (flags & 0x20) > 0;
        retainedEnabled = (flags & 0x40) > 0;
        // The cache is reused only when CacheValidator accepts it for this dump file, dump time,
        // timestamp and config. Otherwise its status is kept for the client and a new analysis is
        // built.
        if (analysisCacheDir != null) {
            analysisDir = new File(analysisCacheDir.getAbsolutePath() + ".analysis");
            CacheValidator validator = new CacheValidator(this.heapFile, this.dumpTime, getTimestamp(), config);
            if (validator.isUpToDate(analysisDir)) {
                dumpFile = analysisDir;
            } else {
                dumpState = validator.getStatus();
            }
        }
        // Tells the client which cached analysis is in use; null means a new build.
        if (progressReporter != null) {
            progressReporter.setHeapDumpFile(dumpFile);
        }
        final boolean noDumpFile = dumpFile == null;
        // Without keepTemp the build writes only temp files. With keepTemp, a missing cache
        // location is replaced by a directory under the temp directory, and an existing stale one
        // is first removed or moved aside. If the directory still cannot be written, analysisDir
        // becomes null and temp files are used.
        if (noDumpFile) {
            if (!keepTemp) {
                analysisDir = null;
            } else {
                File tempFile = null;
                if (analysisDir == null) {
                    tempFile = File.createTempFile("jpa", ".analysis", FileContentReader.getTempDirectory());
                    analysisDir = new File(tempFile.getAbsolutePath() + ".dir");
                    tempAnalysis = true;
                } else if (analysisDir.exists()) {
                    deleteOldAnalysis(analysisDir);
                }
                if (analysisDir != null) {
                    analysisDir.mkdirs();
                    if (!analysisDir.isDirectory() || !analysisDir.canWrite()) {
                        analysisDir = null;
                    }
                }
                // Only the placeholder file is deleted on exit. The .dir directory beside it is
                // removed by dispose, because tempAnalysis is set.
                if (tempFile != null) {
                    tempFile.deleteOnExit();
                }
            }
        }
        // Subclasses may substitute the dump file here; they are told whether a new analysis is
        // about to be built.
        heapFile = resolveFile(this.heapFile, noDumpFile);
        // Background job. A new build is stored through getFile only when it has both a directory
        // and a cache location; otherwise it goes straight to FINISHED. A cached analysis is read
        // by loadAnalysis. When build returns false, nothing more is done.
        this.progressState =
                new ProgressReporter(this, diskBased, new Callable<Object>() {
                    @Override
                    public Object call() throws NativeIoException, IOException {
                        if (noDumpFile) {
                            if (build()) {
                                if (analysisDir != null && analysisCacheDir != null) {
                                    progressState.setState(ProgressReporter.Phase.STORING);
                                    getFile();
                                } else {
                                    progressState.setState(ProgressReporter.Phase.FINISHED);
                                }
                            }
                        } else {
                            loadAnalysis();
                        }
                        return null;
                    }
                });
        // A failure after the BLOCKING phase can no longer reach the caller, so it is reported
        // through the connection or printed. A failure in BLOCKING is rethrown by the waiting code
        // below instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                progressState.run();
                Throwable t = progressState.getFailure();
                if (t != null) {
                    ProgressReporter.Phase stage = progressState.getFailedState();
                    if (stage != ProgressReporter.Phase.BLOCKING) {
                        if (progressReporter != null) {
                            progressReporter.reportBackgroundError(t, stage.getLabel());
                        } else {
                            System.err.println("background exception in " + stage.getLabel());
                            t.printStackTrace();
                        }
                    }
                }
            }
        }, "dump_calculator").start();
        // Waits for BLOCKING and rethrows a failure from that phase. After resources are freed,
        // the Throwable is rethrown as its own checked or unchecked type, and any other kind is
        // wrapped in a RuntimeException.
        try {
            progressState.awaitState(ProgressReporter.Phase.BLOCKING);
            Throwable t = progressState.getFailure();
            if (t != null && progressState.getFailedState() == ProgressReporter.Phase.BLOCKING) {
                throw t;
            }
        } catch (Throwable t) {
            failed = true;
            cleanupAnalysis(dumpFile);
            if (t instanceof NativeIoException) {
                throw (NativeIoException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            throw new RuntimeException(t);
        }
    }

    /**
     * Scratch store in the temp directory, deleted when closed.
     */
    private void createTempSetFile() throws IOException {
        tempSetsFile = IntFileStore.create(File.createTempFile("jset", ".dat", FileContentReader.getTempDirectory()), SET_POOL_BLOCK, false).setDeleteOnClose(true);
    }

    protected long getTimestamp() {
        return timestamp;
    }

    /**
     * Hook for subclasses; here the file is returned unchanged.
     */
    protected File resolveFile(File heapFile, boolean isNewAnalysis) throws IOException {
        return heapFile;
    }

    public ClassData getClassObject() {
        return classObject;
    }

    public AgentConnection getProgressReporter() {
        return progressReporter;
    }

    /**
     * Null until initClassMap has run.
     */
    public ClassData getClassForKind(HeapValueType kind) {
        return classesByKind.get(kind);
    }

    /*
     * Frees resources after the analysis could not be built or loaded. A newly built
     * analysis directory is deleted as well.
     */
    private void cleanupAnalysis(File dumpFile) {
        // A fresh build with a directory is disposed and its directory deleted. A cached analysis,
        // or a build without a directory, only has memory and open files released, so the cache
        // stays on disk.
        if (dumpFile == null && analysisDir != null) {
            try {
                dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                IoUtils.deleteRecursively(analysisDir, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                itemStore.release();
                releaseResources();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Records the dump's new location and moves the analysis next to it. Waiting for STORING keeps
     * a half-written analysis from being copied. With no earlier location, getFile saves the
     * analysis again and copies it to the new place. With a different location, the target is
     * cleared and the old .analysis directory copied over, unless the clearing failed. Equal
     * canonical paths change nothing.
     */
    public void relocate(File newLocation) throws IOException {
        awaitStage(ProgressReporter.Phase.STORING);
        File oldLocation = originalFile;
        originalFile = newLocation;
        if (analysisDir == null) {
            return;
        }
        if (oldLocation == null) {
            AnalysisFiles.deleteAnalysis(newLocation);
            getFile();
        } else if (!(newLocation.getCanonicalFile().equals(oldLocation.getCanonicalFile()))) {
            AnalysisFiles.deleteAnalysis(newLocation);
            boolean delete = true;
            File newCacheLocation = new File(newLocation.getAbsolutePath() + ".analysis");
            File oldCacheLocation = new File(oldLocation.getAbsolutePath() + ".analysis");
            if (newCacheLocation.exists()) {
                delete = deleteOldAnalysis(newCacheLocation);
            }
            if (delete && oldCacheLocation.isDirectory()) {
                newCacheLocation.mkdir();
                IoUtils.copyDirectory(oldCacheLocation, newCacheLocation, true);
            }
        }
    }

    public File getBackupFile() {
        return backupFile;
    }

    /**
     * Clears a cache location and reports whether it is now free. A plain file is deleted. A
     * directory holding check.dat is deleted recursively, while any other directory is renamed
     * aside and remembered in backupFile. A failed rename also sets analysisDir to null, so
     * nothing is written there.
     */
    private boolean deleteOldAnalysis(File cacheLocation) {
        if (cacheLocation.isFile()) {
            return cacheLocation.delete();
        }

        if (cacheLocation.isDirectory()) {
            if (new File(cacheLocation, "check.dat").isFile()) {
                return IoUtils.deleteRecursively(cacheLocation, false);
            }

            int counter = 0;
            String newName = cacheLocation.getAbsolutePath() + ".bak";
            backupFile = new File(newName);
            while (backupFile.exists()) {
                // The pre-increment makes the second candidate end in .bak1, after .bak itself was
                // taken.
                backupFile = new File(newName + ++counter);
            }

            if (!cacheLocation.renameTo(backupFile)) {
                analysisDir = null;
                backupFile = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Hook that build calls after the indices are finalized and before retained sizes are
     * computed.
     */
    protected void onAnalysisLoaded() throws IOException {
    }

    /**
     * Opens the dump reader, sizes each known class, and creates the instance and set stores
     * before letting the subclass scan. The stores go inside analysisDir when there is one, else
     * into temp files deleted on close. Returns false only when runScan does, and sets saved even
     * when there were no items.
     */
    protected final boolean build() throws IOException {
        heapIndex = AbstractDataReader.open(heapFile, dumpTime, timestamp, this);
        for (ClassData classData : getClassList().values()) {
            classData.computeSizes(getDumpIdSize());
        }
        if (analysisDir != null) {
            instanceFile = IntFileStore.create(new File(analysisDir, "instances.dat"), INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT);
            setsFile = IntFileStore.create(new File(analysisDir, "sets.dat"), SET_POOL_BLOCK, false);
        } else {
            instanceFile = IntFileStore.create(File.createTempFile("jins", ".dat", FileContentReader.getTempDirectory()), INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT).setDeleteOnClose(true);
            setsFile = IntFileStore.create(File.createTempFile("jbset", ".dat", FileContentReader.getTempDirectory()), SET_POOL_BLOCK, false).setDeleteOnClose(true);
        }
        instanceCache = instanceFile;
        if (!runScan()) {
            return false;
        }
        // Two-pass formats keep the address index as a file for later lookups. Otherwise it is
        // flushed and dropped, so lookupAddressIndex returns -1 afterwards.
        if (this.isTwoPass()) {
            addressIndex = addressIndex.openFile(analysisDir);
        } else {
            addressIndex.flush();
            addressIndex = null;
        }
        // With pooling, page 0 is first reduced to reachable items; without it, the work stores
        // are only finished. Roots are then marked and the referrer index sorted before subclasses
        // and the dominator calculation see it.
        if (itemStore.size() > 0) {
            if (isPooling()) {
                rebuildIndex();
            } else {
                closeWorkFiles();
            }
            objectCache.markRoots();
            setIndex.sort();
            onAnalysisLoaded();
            // The calculator takes retainedCalc, which is closed and cleared at once and again in
            // finally, so it is freed on every path. An interruption leaves dominatorTree null and
            // queries find no dominator data. An index error is printed and likewise leaves it
            // unset.
            if (shouldComputeRetained()) {
                try (com.zendeno.core.d.dominator.RetainedSizeCalculator calculator = new com.zendeno.core.d.dominator.RetainedSizeCalculator(this, retainedCalc)) {
                    if (retainedCalc != null) {
                        retainedCalc.close();
                        retainedCalc = null;
                    }
                    dominatorTree = calculator.compute(progressState);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (NativeIoException e) {
                    // interrupted, retained sizes stay unavailable
                } finally {
                    if (retainedCalc != null) {
                        retainedCalc.close();
                        retainedCalc = null;
                    }
                }
            }
        }
        saved = true;
        return true;
    }

    public void setRetainedSizes(NativeArrayBase retainedSizes) {
        this.retainedSizes = retainedSizes;
    }

    /**
     * Reduces page 0 to the items reachable from the roots. retainReachable fills liveSet and
     * returns the new page held in setsFile. The scratch store is then replaced with an empty one,
     * and the referrer index keeps only live items. setLastGroup(0) resets the class layouts
     * first.
     */
    protected void rebuildIndex() throws IOException {
        this.setLastGroup(0);
        BitSet liveSet = new BitSet(itemStore.size());
        idSets.set(0, objectCache.retainReachable(liveSet, setsFile));
        try {
            this.tempSetsFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        createTempSetFile();
        closeWorkFiles();
        setIndex.applySet(liveSet);
    }

    /**
     * Finishes writing both work stores once the scan is complete.
     */
    private void closeWorkFiles() throws IOException {
        instanceFile.finish();
        setsFile.finish();
    }

    /**
     * Used as the divisor for scan progress. A reader position of 400 with a duration of 1,000
     * reports 20 in the first pass and 70 in the second.
     */
    public long getDumpDuration() {
        return timestamp - dumpTime;
    }

    public boolean isPooling() {
        return pooling;
    }

    protected boolean shouldComputeRetained() {
        // Retained sizes need pooling and the retained flag. The system property
        // "zendeno.skipRetained" turns them off globally.
        return pooling && retainedEnabled && !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Reads an analysis stored by getFile, with every value in the order getFile wrote it, so a
     * change to one method needs the same change in the other. main.dat, initial.dat, sets.dat and
     * instances.dat must exist; dominator.dat, address.dat and retained.dat are optional. The dump
     * reader is reopened last for decoding on demand.
     */
    protected void loadAnalysis() throws IOException {
        // main analysis data
        try (VersionedDataInput is = new VersionedDataInput(new BufferedInputStream(new FileInputStream(new File(analysisDir, "main.dat"))))) {
            // The pointer size is read first because it governs how later pointers are read, and
            // whether the class index maps exist.
            this.setIdSize(is.readInt());
            is.setPointerSize(dumpIdSize);
            this.itemStore.readFrom(is);
            this.reachableOnly = is.readBoolean();
            this.hideSystemClasses = is.readBoolean();
            this.usesIds = is.readBoolean();
            this.pooling = is.readBoolean();
            this.retainedEnabled = is.readBoolean();
            this.truncated = is.readBoolean();
            this.mode_index = is.readInt();
            // idSize is a separate value from the dump id size read at the start.
            this.idSize = is.readInt();
            // getFile stores -1 for any page other than 0. After loading, a summary request for
            // page 0 therefore recomputes counts unless page 0 was the last page summarized.
            this.lastGroup = is.readInt();
            this.duplicateFields = is.readBoolean();
            for (ClassData classData : getClassList().values()) {
                classData.computeSizes(this.dumpIdSize);
            }
            setsFile = IntFileStore.open(new File(analysisDir, "sets.dat"));
            instanceFile = IntFileStore.open(new File(analysisDir, "instances.dat"));
            instanceCache = instanceFile;
            // rootSet is read before initIndices so that initIndices keeps it and does not create
            // an empty one.
            rootSet = ObjectIdSet.read(is, this, setsFile);

            // Becomes page 0.
            idSets.add(ObjectIdSet.read(is, this, setsFile));

            initIndices();
            int classCount = is.readInt();
            ObjectLookup<ClassData> classList = getClassList();
            // A class address with no match in the class list still has its data and index read,
            // so the stream stays aligned.
            for (int i = 0; i < classCount; i++) {
                ClassData data = classList.get(toLocalAddress(is.readLong()));
                if (data == null) {
                    ClassData.skipData(is);
                } else {
                    data.readFrom(is, this, instanceCache);
                }
                // The class index is present only when the maps exist, which setIdSize arranges
                // for dump id sizes other than 4. 0 means no index was assigned.
                if (pooledItemIndex != null) {
                    int classIndex = is.readInt();
                    if (classIndex != 0) {
                        pooledItemIndex.put(classIndex, data);
                        classIndexMap.put(data, classIndex);
                    }
                }
            }

            // nextId is raised past the largest stored id, so ids handed out later cannot collide:
            // stored ids 3 and 7 leave nextId at 8.
            int addressCount = is.readInt();
            for (int i = 0; i < addressCount; i++) {
                int id = is.readInt();
                long address = is.readPointer();
                idAddresses.put(id, address);
                addressIds.put(address, id);
                if (id >= nextId) {
                    nextId = id + 1;
                }
            }
            int pendingCount = is.readInt();
            for (int i = 0; i < pendingCount; i++) {
                pendingItems.add(createItemFactory().read(is, this));
            }
            int dumpCount = is.readInt();
            for (int i = 0; i < dumpCount; i++) {
                ClassData classData = classList.get(this.toLocalAddress(is.readLong()));
                ClassDump dump = new ClassDump(this.getClassList(), this, is, this.getIdSize());
                itemsByClass.put(classData, dump);
            }
        }
        // Class kinds can be mapped only after the class data has been read.
        initClassMap();
        flushProgress();

        // Each record follows a true marker, and a false marker ends the file. A record whose
        // class index no longer resolves is read and ignored.
        try (VersionedDataInput is = new VersionedDataInput(new BufferedInputStream(new FileInputStream(new File(analysisDir, "initial.dat"))))) {
            while (is.readBoolean()) {
                int classIndex = is.readInt();
                long instanceCount = is.readLong();
                long shallowMemory = is.readLong();
                ClassData classData = getClassByIndex(classIndex);
                if (classData != null) {
                    classData.getLayout().setInstanceCount(instanceCount);
                    classData.getLayout().setShallowSize(shallowMemory);
                }
            }
        }
        flushProgress();

        if (new File(analysisDir, "dominator.dat").isFile()) {
            dominatorTree = new DominatorFile(this);
        }
        flushProgress();

        File addressIndexFile = new File(analysisDir, "address.dat");
        if (addressIndexFile.isFile()) {
            addressIndex = AddressIndex.createFile(dumpIdSize, addressIndexFile, false);
        }
        flushProgress();

        File retainedFile = new File(analysisDir, "retained.dat");
        if (retainedFile.isFile()) {
            retainedSizes = com.zendeno.core.d.dominator.RetainedSizeCalculator.createRetainedSizes(getItemCount());
            retainedSizes.load(retainedFile);
        }
        flushProgress();
        // Class dumps read from main.dat get the new reader so they can decode values from the
        // dump.
        heapIndex = AbstractDataReader.open(heapFile, dumpTime, timestamp, this);
        heapIndex.setPointerSize(dumpIdSize);
        for (ClassDump dump : itemsByClass.values()) {
            dump.setReader(heapIndex);
        }
    }

    /**
     * Writes the analysis into analysisDir and returns that directory, copying it next to
     * originalFile when one is set. main.dat follows loadAnalysis field by field. Then come the
     * size map, referrer index, dominator index, retained sizes and item store files, and the
     * CacheValidator check file is written after all of them.
     */
    @Override
    public File getFile() throws IOException {
        progressState.setProgress(ProgressStage.STORING_ANALYSIS, -1);
        VersionedDataOutput os = new VersionedDataOutput(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "main.dat"))));
        try {
            os.setPointerSize(dumpIdSize);
            os.writeInt(dumpIdSize);
            this.itemStore.saveTo(os);
            os.writeBoolean(reachableOnly);
            os.writeBoolean(hideSystemClasses);
            os.writeBoolean(usesIds);
            os.writeBoolean(pooling);
            os.writeBoolean(retainedEnabled);
            os.writeBoolean(truncated);
            os.writeInt(mode_index);
            os.writeInt(idSize);
            // Keeps only whether a page other than 0 was summarized; loadAnalysis explains how the
            // value is used when read back.
            os.writeInt(lastGroup > 0 ? -1 : 0);
            os.writeBoolean(duplicateFields);
            flushProgress();

            rootSet.writeFields(os);
            flushProgress();
            idSets.get(0).writeFields(os);
            flushProgress();

            Collection<ClassData> data = getClassList().values();
            os.writeInt(data.size());
            for (ClassData classData : data) {
                os.writeLong(toGlobalAddress(classData.getAddress()));
                classData.writeTo(os, this);
                // setIdSize creates classIndexMap and pooledItemIndex together, so this int is
                // written exactly when loadAnalysis expects it.
                if (classIndexMap != null) {
                    Integer classIndex = classIndexMap.get(classData);
                    os.writeInt(classIndex == null ? 0 : classIndex.intValue());
                }
            }
            flushProgress();

            os.writeInt(idAddresses.size());
            IntLongIterator cursor = idAddresses.cursor();
            while (cursor.hasNext()) {
                cursor.advance();
                os.writeInt(cursor.key());
                os.writePointer(cursor.value());
            }
            flushProgress();

            os.writeInt(pendingItems.size());
            for (com.zendeno.core.decode.HeapItem item : pendingItems) {
                item.write(os, this);
            }
            flushProgress();

            os.writeInt(itemsByClass.size());
            for (Map.Entry<ClassData, ClassDump> e : itemsByClass.entrySet()) {
                os.writeLong(toGlobalAddress(e.getKey().getAddress()));
                e.getValue().write(this, os);
            }
            // Cleared after closing so the handler below does not close the stream a second time.
            os.close();
            os = null;
            flushProgress();

            sizeMap.getFile();
            flushProgress();
            setIndex.save();
            flushProgress();
            DominatorFile dominator = dominatorTree;
            if (dominator != null) {
                dominator.saveIndex();
            }
            flushProgress();
            if (retainedSizes != null) {
                retainedSizes.save(new File(analysisDir, "retained.dat"));
            }
            flushProgress();
            itemStore.saveFiles(analysisDir);
            new CacheValidator(this.getHeapFile(), dumpTime, this.getTimestamp(), config).writeCheckFile(analysisDir);
            copyAnalysisToOriginal();
            flushProgress();
            return analysisDir;
        } catch (NativeIoException e) {
            if (os != null) {
                os.close();
            }
            throw e;
        }
    }

    protected File getHeapFile() {
        return heapFile;
    }

    /**
     * Copies the analysis into the .analysis directory next to originalFile after clearing
     * whatever is there. If that directory cannot be cleared or created, no copy is made.
     */
    private void copyAnalysisToOriginal() throws IOException {
        boolean deleteFailed = false;
        if (originalFile != null) {
            File sibling = new File(originalFile.getAbsolutePath() + ".analysis");
            if (sibling.exists()) {
                deleteFailed = !deleteOldAnalysis(sibling);
            }
            if (!deleteFailed && (sibling.mkdir() || sibling.isDirectory())) {
                IoUtils.copyDirectory(analysisDir, sibling, true);
            }
        }
    }

    /**
     * Waits for STORING so files are not released while the background job still writes them. An
     * analysis never saved, or built without a directory, is deleted next to originalFile. A temp
     * directory is removed after resources are released.
     */
    @Override
    public void dispose() throws IOException {
        awaitStage(ProgressReporter.Phase.STORING);
        this.itemStore.release();
        if ((analysisDir == null || !saved) && originalFile != null) {
            AnalysisFiles.deleteAnalysis(originalFile);
        }
        releaseResources();
        if (analysisDir != null && tempAnalysis) {
            IoUtils.deleteRecursively(analysisDir, true);
        }
    }

    /**
     * Flushes or closes each index and store that exists, so it also works on a partly built
     * session. Close failures of the int stores are printed, and the remaining stores are still
     * closed.
     */
    public void releaseResources() {
        if (addressIndex != null) {
            addressIndex.flush();
        }
        if (sizeMap != null) {
            sizeMap.flush();
        }
        if (setIndex != null) {
            setIndex.close();
        }
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            dominator.flush();
        }
        if (retainedSizes != null) {
            retainedSizes.close();
        }
        for (ClassData classData : this.getClassList().values()) {
            classData.flush();
        }
        if (instanceFile != null) {
            try {
                instanceFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (tempSetsFile != null) {
            try {
                tempSetsFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (setsFile != null) {
            try {
                setsFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closeIndex();
    }

    /**
     * Releases the dump reader; subclasses may override this.
     */
    protected void closeIndex() {
        if (heapIndex != null) {
            heapIndex.releaseResources();
        }
    }

    protected void initClassMap() {
        this.classesByKind = objectCache.createClassesByKind();
    }


    public Map<ClassData, ClassDump> getObjectMap() {
        return itemsByClass;
    }


    public ObjectIdSet getRootSet() {
        return rootSet;
    }


    public List<com.zendeno.core.decode.HeapItem> getPendingItems() {
        return pendingItems;
    }


    /**
     * Returns -1 for a null address, or when no address index is kept, as after a single-pass
     * build.
     */
    public int lookupAddressIndex(Long address) throws IOException {
        if (address != null && addressIndex != null) {
            return addressIndex.get(address.longValue());
        }
        return -1;
    }


    public NameMapper getConfig() {
        return config;
    }


    /**
     * Highest index in the size table. initLookups sizes retainedCalc as this value plus one.
     */
    public int getMaxId() {
        return sizeMap.getMaxIndex();
    }


    public int getItemCount() {
        return itemStore.size();
    }


    public DominatorFile getDominatorTree() {
        return dominatorTree;
    }


    public boolean isTruncated() {
        return truncated;
    }


    /**
     * Registers ROOT_MARKER as a referrer of the item, so incoming-reference queries list the item
     * as a root.
     */
    public void addPendingItem(com.zendeno.core.decode.HeapItem item) throws IOException {
        pendingItems.add(item);
        setIndex.addItem(ROOT_MARKER, (int) item.getId(), false);
    }


    public int getIdSize() {
        return idSize;
    }


    public boolean hasRetained() {
        return retainedSizes != null;
    }


    /**
     * The dump is scanned in two passes. The first only counts items into itemStore, and
     * initLookups then sizes the address index and other lookups from that count. The second gives
     * each item its index and maps its key to that index. Progress runs from 0 to 50 in the first
     * pass and from 50 to 100 in the second.
     */
    protected void scanHeapDump() throws IOException {
        final long duration = getDumpDuration();
        this.scan(ScanMode.TYPE_ONLY, new Visitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, heapIndex.getPosition() * 50L / duration);
                itemStore.add(item);
            }

            @Override
            public void visitAddress(long addr) throws IOException {
            }

            @Override
            public void visitPendingItem(com.zendeno.core.decode.HeapItem item) {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, heapIndex.getPosition() * 50L / duration);
            }
        }, null);

        initLookups();

        this.scan(ScanMode.TYPE_AND_ID, new Visitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, 50L + heapIndex.getPosition() * 50L / duration);
                // nextIndex hands out the item's index; the map key is the value of getLength.
                addressIndex.put(item.getLength(), itemStore.nextIndex(item));
            }

            @Override
            public void visitAddress(long addr) throws IOException {
            }

            @Override
            public void visitPendingItem(com.zendeno.core.decode.HeapItem item) {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, 50L + heapIndex.getPosition() * 50L / duration);
            }
        }, null);
        itemStore.seal();
    }

    protected boolean isSkipInstances() {
        return false;
    }

    /**
     * Full scan that stores each item's outgoing references, fills the referrer index and builds a
     * new page of items. The reader must call the counter's writeValue for an item before
     * visitItem, or a RuntimeException is thrown. With rebuild set, items that addReference
     * refuses, such as roots or instances of excluded classes, stay out of the page.
     */
    protected void computeReferences(final boolean countStrong, final boolean rebuild) throws IOException {
        // With pooling the page goes to the scratch store, because rebuildIndex replaces page 0
        // later. A page made while idSets is empty becomes page 0.
        final ObjectIdSet newRefs = createPageWith(false, isPooling() ? tempSetsFile : setsFile);
        final ReferenceCursor shown = new BitSetIntSet();
        this.scan(ScanMode.FULL, new Visitor() {
            long objects = 0L;
            int all = itemStore.size();

            @Override
            public void visitItem(HeapItem item) throws IOException {
                if (counter.currentItem != item) {
                    throw new RuntimeException("reference count not set for " + item + ", " + counter.referenceCount);
                }
                objects++;
                reportProgress(ProgressStage.INITIALIZING_HEAP_DUMP, objects * 100L / all);
                // finishItem flushes the item's references and returns its index, or -1 when
                // writeValue was never called for the item.
                int idx = counter.finishItem();
                if (idx == -1) {
                    throw new RuntimeException("spv was not called for " + item.getInfo() + ", " + item.getValueType());
                }
                if (retainedCalc != null) {
                    retainedCalc.set(idx, Bits.shiftToInt(item.getOffset(), ID_SIZE));
                }
                if (addReference(item, idx, true, countStrong) || !rebuild) {
                    newRefs.addRecord(item, idx);
                }
                // With the default isSkipInstances, add is true, so instances are added to their
                // classes here only when pooling is off.
                markAsShown(item, idx, !isSkipInstances());
            }

            @Override
            public void visitAddress(long addr) throws IOException {
                counter.referenceCount = addr;
            }

            @Override
            public void visitPendingItem(com.zendeno.core.decode.HeapItem item) throws IOException {
                // Root entries arrive keyed by address. Those with no indexed item are dropped,
                // and the rest get their index as id. The root marker is added once per index,
                // even when several root entries name the same item.
                int idx = addressIndex.get(item.getId());
                if (idx != -1) {
                    item.setId(idx);
                    pendingItems.add(item);
                    if (shown.add(idx)) {
                        setIndex.addItem(ROOT_MARKER, idx, false);
                    }
                }
            }
        }, counter);
        // The counter's state is valid only during this scan.
        counter = null;
        duplicateFields = detectDuplicateFields();
        itemStore.finishCounting();
    }


    /**
     * Names are compared within one class at a time, separately for instance and static fields, so
     * a static field and an instance field of the same name do not count. Any error while
     * inspecting classes is printed and reported as false.
     */
    private boolean detectDuplicateFields() {
        try {
            Set<String> names = new HashSet<String>();
            for (ClassData cls : itemsByClass.keySet()) {
                names.clear();
                if (cls.getInstanceFields() != null) {
                    for (Field2 field : cls.getInstanceFields()) {
                        if (!names.add(field.getName())) {
                            return true;
                        }
                    }
                }
                names.clear();
                if (cls.getStaticFields() != null) {
                    for (Field2 field : cls.getStaticFields()) {
                        if (!names.add(field.getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable thr) {
            thr.printStackTrace();
            return false;
        }
    }

    public boolean hasDuplicateFields() {
        return duplicateFields;
    }

    /**
     * Items with no store are skipped without notice.
     */
    public void visitOutgoing(int source, ReferenceVisitor visitor) throws IOException {
        OutgoingStore store = itemStore.storeAt(source);
        if (store != null) {
            store.visit(source, visitor);
        }
    }

    public HeapEntry getItemData(int source) throws IOException {
        OutgoingStore store = itemStore.storeAt(source);
        if (store != null) {
            return store.get(source, true);
        }
        return null;
    }

    public ObjectGraph getOutgoingRefs() {
        return outgoingRefs;
    }

    public int getItemSize(int source) {
        OutgoingStore store = itemStore.storeAt(source);
        if (store != null) {
            return store.getItemSize(source);
        }
        return 0;
    }

    public int getIdForAddress(long address) {
        return getIdForAddress(address, true);
    }

    // ids are handed out on first request, 0 stays reserved for the null address
    private int getIdForAddress(long address, boolean create) {
        if (address == 0L) {
            return 0;
        }
        // A stored id is never 0, so a 0 from the map marks an unknown address. With create false,
        // such an address yields -1.
        int id = addressIds.get(address);
        if (id == 0) {
            if (create) {
                id = nextId++;
                addressIds.put(address, id);
                idAddresses.put(id, address);
            } else {
                id = -1;
            }
        }
        return id;
    }

    /**
     * Record visitor used by computeReferences. For each item, writeValue runs first and
     * writeEntry follows for its references. computeReferences calls finishItem after visitItem,
     * which closes that item.
     */
    protected class ReferenceCounter extends RecordVisitor {
        private int currentIndex = -1;
        public long referenceCount;
        public HeapItem currentItem;
        private IndexWriter currentHolder;

        @Override
        public void writeEntry(HeapItem item, long address, boolean strong, int fieldIndex) throws IOException {
            // Unresolved addresses are still written to the holder as -1. Only resolved targets
            // gain the current item as a referrer in setIndex.
            int idx = addressIndex.get(address);
            currentHolder.writeIndex(idx, fieldIndex, strong);
            if (idx != -1) {
                setIndex.addItem(currentIndex, idx, strong);
            }
        }

        @Override
        public boolean accepts(HeapValueType kind) {
            return true;
        }

        /**
         * Gives the item its index and writes its header together with the value recorded by the
         * last visitAddress call.
         */
        @Override
        public void writeValue(HeapItem item, int addr) throws IOException {
            currentItem = item;
            currentIndex = itemStore.nextIndex(item);
            currentHolder = itemStore.storeAt(currentIndex).getWriter();
            currentHolder.write(currentIndex, item, addr, referenceCount);
        }

        public int finishItem() throws IOException {
            currentHolder.flush();
            int result = currentIndex;
            currentIndex = -1;
            return result;
        }
    }


    public boolean isReachableOnly() {
        return reachableOnly;
    }


    public boolean isHideSystemClasses() {
        return hideSystemClasses;
    }


    /**
     * Decodes the item again from the dump by moving the shared reader to the stored address.
     * Returns null for negative ids or ids without a store.
     */
    public HeapItem getObjectAt(int id, RecordVisitor visitor) throws IOException {
        if (id < 0) {
            return null;
        }
        OutgoingStore outgoing = itemStore.storeAt(id);
        if (outgoing == null) {
            return null;
        }
        long addr = outgoing.getAddress(id);
        heapIndex.setPosition(addr);
        return scanObjectsInternal(ScanMode.FULL, visitor, false);
    }


    protected final HeapItem scanObjects(ScanMode mode, RecordVisitor visitor) throws IOException {
        return scanObjectsInternal(mode, visitor, true);
    }

    /**
     * On failure, the starting position is printed before the exception is rethrown. skip is false
     * when called from getObjectAt.
     */
    private HeapItem scanObjectsInternal(ScanMode mode, RecordVisitor visitor, boolean skip) throws IOException {
        long currentPosition = heapIndex.getPosition();
        try {
            return recordReader.writeRecord(this, getClassList(), mode, visitor, skip);
        } catch (IOException e) {
            System.err.println("IOException at " + currentPosition);
            throw e;
        } catch (RuntimeException e) {
            System.err.println("RuntimeException at " + currentPosition);
            throw e;
        }
    }


    /**
     * Finds the class an item counts towards and adds the item's offset to that class's layout.
     * Class objects count towards the CONCRETE_CLASS entry, and items without a class use the
     * entry for their kind. Instances of excluded classes count nowhere and return null.
     */
    public ClassData resolveRefClass(RecordInfo refInfo) throws IOException {
        ClassData cd = refInfo.getInfo();
        if (cd == null) {
            cd = classesByKind.get(refInfo.getValueType());
        }
        if (refInfo.getValueType() == HeapValueType.CONCRETE_CLASS) {
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        }
        if (cd != null && (refInfo.getValueType() != HeapValueType.INSTANCE_OF_CLASS || !cd.isExcluded())) {
            cd.getLayout().addInstance(refInfo.getOffset());
            return cd;
        }
        return null;
    }

    /**
     * Decides during computeReferences whether an item belongs in the new page, and counts it in
     * its class layout when count is set. A class object is also cloned into itemsByClass under
     * its own class, then counted as a CONCRETE_CLASS item. Returns false for instances of
     * excluded or unknown classes.
     */
    public final boolean addReference(RecordInfo refInfo, int idx, boolean count, boolean strongOnly) throws IOException {
        ClassData cd = refInfo.getInfo();
        if (cd == null) {
            cd = classesByKind.get(refInfo.getValueType());
        }
        if (refInfo instanceof ClassDump) {
            ClassDump dcopy = (ClassDump) ((ClassDump) refInfo).clone();
            dcopy.setSession(this);
            itemsByClass.put(cd, dcopy);
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        } else if (refInfo.getValueType() == HeapValueType.CONCRETE_CLASS) {
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        }
        // In a truncated dump, items whose count equals mode_index go to rootSet and are refused.
        // With mode_index 0, an item with count 0 becomes a root and one with count 2 stays.
        if (strongOnly && truncated && refInfo.getCount() == mode_index) {
            rootSet.addRecord(refInfo, idx);
            return false;
        }
        if (refInfo.getValueType() == HeapValueType.INSTANCE_OF_CLASS && (cd == null || cd.isExcluded())) {
            return false;
        }
        if (count && cd != null) {
            cd.getLayout().addInstance(refInfo.getOffset());
        }
        return true;
    }

    public boolean isUsingIds() {
        return usesIds;
    }

    public boolean isSupported() {
        return true;
    }

    public long toLocalAddress(long addr) {
        return addressTranslator.decode(addr);
    }

    /**
     * Id 0 maps to the null address without a lookup.
     */
    public long getIdAddress(int id) {
        if (id == 0) {
            return 0L;
        }
        return idAddresses.get(id);
    }

    public long toGlobalAddress(long addr) {
        return addressTranslator.encode(addr);
    }

    protected Collection<? extends ClassDump> getObjectValues() {
        return itemsByClass.values();
    }


    public final SlotTable.Links getSizeEntry(int id) throws IOException {
        return this.sizeMap.getSlot(id);
    }


    public File getAnalysisDir() {
        return analysisDir;
    }

    /**
     * Sets up lookups once the first pass has counted items. The address index is sized to that
     * count, and the other indices are created. If retainedCalc cannot be allocated, the field
     * stays null and no offsets are stored for retained sizes.
     */
    protected final void initLookups() throws IOException {
        itemStore.seal();
        addressIndex = AddressIndex.create(dumpIdSize, itemStore.size());
        initIndices();
        counter = new ReferenceCounter();
        if (shouldComputeRetained()) {
            try {
                retainedCalc = new NativeIntStore(getMaxId() + 1);
            } catch (OutOfMemoryError oome) {
                // retained sizes are not calculated if the store does not fit into memory
            }
        }
        // A disk-backed size table means memory ran short. The warning text depends on whether the
        // JVM reports a 64-bit data model.
        if (sizeMap.isDiskBacked()) {
            if (!System.getProperty("sun.arch.data.model").equals("64")) {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. Using a 64-bit JVM for the ZendeNo UI would make all operations faster.";
            } else {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. All operations will be slow.";
            }
        }
    }


    /**
     * Creates the query helpers and per-item tables. Both initLookups and loadAnalysis call it,
     * and rootSet is created empty only when loadAnalysis has not already read one.
     */
    private void initIndices() throws IOException {
        setIndex = new BackRefIndex(this);
        cumulativeRefs = new ReferenceCollector(this);
        chronoData = new HeapHistogram(this);
        heapNodes = createHeapNodes();
        outgoingRefs = new ObjectGraph(this);
        this.itemStore.initFiles(analysisDir, dumpIdSize, this);
        File mapFile = null;
        if (analysisDir != null) {
            mapFile = new File(analysisDir, "map.dat");
        }
        // The size table lives in map.dat inside analysisDir, or has no file when there is no
        // directory.
        sizeMap = new SlotTable(itemStore.size(), mapFile);
        if (rootSet == null) {
            rootSet = ObjectIdSet.create(-1, false, this, setsFile);
        }
    }


    protected InspectionRunner createHeapNodes() {
        return new InspectionRunner(this);
    }


    /**
     * For dump id sizes other than 4, classes are numbered through classIndexMap and
     * pooledItemIndex. With 4, both stay null and the class address itself serves as the index.
     * Must run before any class index is requested.
     */
    protected final void setIdSize(int idSize) {
        this.dumpIdSize = idSize;
        if (heapIndex != null) {
            heapIndex.setPointerSize(idSize);
        }
        if (!isCompressedIds(this.dumpIdSize)) {
            this.pooledItemIndex = new IdKeyedHashMap<ClassData>();
            this.classIndexMap = new HashMap<ClassData, Integer>();
        }
    }

    protected boolean isCompressedIds(int dumpIdSize) {
        return dumpIdSize == 4;
    }

    private int dumpIdSize;

    private Map<ClassData, Integer> classIndexMap;

    private int nextClassIndex = 1;

    private IdKeyedMap<ClassData> pooledItemIndex;


    /**
     * With no maps, returns the class address cast to int. Otherwise indices are handed out from 1
     * on first request and recorded both ways, so 0 never names a class: the first three classes
     * asked for get 1, 2 and 3.
     */
    public int getClassIndex(ClassData cd) {
        if (classIndexMap == null) {
            return (int) cd.getAddress();
        }
        Integer result = classIndexMap.get(cd);
        if (result == null) {
            result = nextClassIndex++;
            classIndexMap.put(cd, result);
            pooledItemIndex.put(result.intValue(), cd);
        }
        return result;
    }

    /**
     * Inverse of getClassIndex. With no maps, the index is looked up in the class list as an
     * address.
     */
    public ClassData getClassByIndex(int index) {
        if (pooledItemIndex == null) {
            return getClassList().get(index);
        }
        return pooledItemIndex.get(index);
    }

    @Override
    public int getDumpIdSize() {
        return dumpIdSize;
    }


    public AbstractDataReader getHeapIndex() {
        return heapIndex;
    }

    /**
     * Built from itemsByClass on the first call; dumps whose key is 0 are skipped.
     */
    public ObjectLookup<ClassDump> getAddressCache() {
        if (addressCache == null) {
            addressCache = new DefaultObjectLookup<ClassDump>();
            for (ClassDump cd : getObjectValues()) {
                if (cd != null && cd.getLength() != 0L) {
                    addressCache.put(cd.getLength(), cd);
                }
            }
        }
        return addressCache;
    }

    /**
     * Keyed by the address of each dump's class, as CLASS_ID requests in createObjectSet expect.
     */
    public ObjectLookup<ClassDump> getClassCache() {
        if (classCache == null) {
            classCache = new DefaultObjectLookup<ClassDump>();
            for (ClassDump cd : getObjectValues()) {
                if (cd != null && cd.getInfo() != null) {
                    classCache.put(cd.getInfo().getAddress(), cd);
                }
            }
        }
        return classCache;
    }

    public SlotTable getSizeMap() {
        return sizeMap;
    }

    public ObjectIdSet getPage(int id) {
        return idSets.get(id);
    }

    public ObjectIdSet createPage(boolean setClasses) {
        return createPageWith(setClasses, tempSetsFile);
    }

    /**
     * Appends a page whose level equals its position in idSets. Creating the first page resets all
     * class layouts, because that page becomes page 0.
     */
    public ObjectIdSet createPageWith(boolean setClasses,
                                      IntFileStore file) {
        if (idSets.size() == 0) {
            setLastGroup(0);
        }
        ObjectIdSet result = ObjectIdSet.create(idSets.size(), setClasses, this, file);
        idSets.add(result);
        return result;
    }


    /**
     * Puts a fresh page from the scratch store at the old page's level; idSets no longer refers to
     * the old page.
     */
    public ObjectIdSet replacePage(ObjectIdSet old, boolean setClasses) {
        ObjectIdSet result = ObjectIdSet.create(old.getLevel(), setClasses, this, tempSetsFile);
        idSets.set(result.getLevel(), result);
        return result;
    }

    private ThreadResponse getItemResult(int id) throws IOException {
        HeapItem item = loadItem(id);
        return new ThreadResponse(item);
    }


    /**
     * Hook for subclasses; loadItem calls it only when usesIds is false.
     */
    protected void onItemLoaded(HeapItem result) {
    }

    /**
     * Builds a light view of the item from its stored entry; fullLoad adds the retained size.
     */
    public HeapItem getObjectAtIndex(int id, boolean fullLoad) throws IOException {
        OutgoingStore store = itemStore.storeAt(id);
        if (store != null) {
            return toObject(store.get(id, true), fullLoad);
        }
        return null;
    }


    /**
     * Class objects come from itemsByClass, instances become FilteredObjectList views and other
     * kinds become ObjectListView; each is attached to the dump reader. The entry's getLength
     * serves as the item index for the retained size.
     */
    public HeapItem toObject(HeapEntry entry, boolean fullLoad) throws IOException {
        HeapItem result;
        if (entry.getValueType() == HeapValueType.CONCRETE_CLASS) {
            result = (HeapItem) getObjectMap().get(entry.getInfo());
        } else if (entry.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
            result = new FilteredObjectList(getClassList(), entry);
        } else {
            result = new ObjectListView(getClassList(), entry, usesIds);
        }
        result.setReader(heapIndex);
        if (fullLoad) {
            result.setRetainedSize(getRetainedSizeOf((int) entry.getLength()));
        }
        return result;
    }


    public long getRetainedSizeOf(int id) throws IOException {
        if (id >= 0 && this.retainedSizes != null) {
            return retainedSizes.get(id);
        }
        return 0L;
    }


    /**
     * Loads an item for display. Class objects go through toObject, and object arrays and
     * instances get views backed by this session. With usesIds, instances also get the freshly
     * decoded item, and other kinds are decoded again and cloned under the requested id; without
     * it, they are viewed from the entry. The retained size is always attached.
     */
    public HeapItem loadItem(int id) throws IOException {
        HeapEntry entry = getItemData(id);
        if (entry == null) {
            return null;
        }
        HeapItem item;
        if (entry.getValueType() == HeapValueType.CONCRETE_CLASS) {
            item = toObject(entry, false);
        } else if (entry.getValueType() == HeapValueType.OBJECT_ARRAY) {
            item = new ObjectListView(getClassList(), entry, this);
        } else if (entry.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
            HeapItem orig = null;
            if (usesIds) {
                orig = getObjectAt(id, null);
            }
            item = new FilteredObjectList(getClassList(), entry, this, orig);
        } else if (usesIds) {
            HeapItem copy = (HeapItem) getObjectAt(id, null).clone();
            copy.setObjectId(id);
            item = copy;
        } else {
            item = new ObjectListView(getClassList(), entry, false);
        }
        item.setReader(heapIndex);
        item.setRetainedSize(getRetainedSizeOf(id));
        if (!usesIds) {
            onItemLoaded(item);
        }
        return item;
    }

    /**
     * The value of a String whose chars are a byte[] (since JDK 9), LATIN1 (coder 0) or UTF16 (coder 1).
     */
    public String readByteString(HeapItem string, HeapItem bytesItem) {
        // The coder is found by the position of the coder field among all fields of the String's
        // class.
        Object coder = string.getData().get(string.getInfo().getAllFields().indexOf(string.getInfo().findInstanceField("coder")));
        byte[] bytes = new byte[bytesItem.getData().size()];
        for (int j = 0; j < bytes.length; j++) {
            bytes[j] = (Byte) bytesItem.getData().get(j);
        }
        // Coder 1 decodes byte pairs little-endian; any other coder reads one byte per char. Bytes
        // 0x41 0x00 give "A" with coder 1, and "A" followed by a NUL char otherwise.
        return new String(bytes, Byte.valueOf((byte) 1).equals(coder) ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /**
     * Lists the references going out of the item named by request.getValue, within the requested
     * window. A non-null id list restricts the targets. Class objects are expanded through
     * collectFields; other items report each selected target with the source item and field index.
     * Filling the window ends the walk early, and the response's last argument is then true.
     */
    private RecordCollectionResponse createOutgoingReferences(FilteredIdSetRequest request) throws IOException {
        final BoundedList<MonitorRecord> result = new BoundedList<MonitorRecord>(request.getEndIndex(), request.getStartIndex());
        try {
            final ReferenceCursor selected;
            if (request.getIds() == null) {
                selected = null;
            } else {
                selected = new BitSetIntSet();
                for (Long id : request.getIds()) {
                    selected.add(id.intValue());
                }
            }
            this.visitOutgoing((int) request.getValue(), new ReferenceVisitor() {
                private HeapItem item;

                @Override
                public boolean accept(HeapEntry entry) throws IOException {
                    if (entry.getValueType() == HeapValueType.CONCRETE_CLASS) {
                        collectFields(result, getObjectMap().get(entry.getInfo()), selected);
                        return false;
                    }
                    item = toObject(entry, false);
                    return true;
                }

                @Override
                public boolean visit(int id, int index, boolean strong) throws IOException {
                    if (isSelected(id, selected)) {
                        AnnotatedReference ref = new AnnotatedReference(item, getFieldKind(item), index);
                        ref.setSource(getObjectAtIndex(id, false));
                        result.add(ref);
                    }
                    return true;
                }
            });
        } catch (BoundedList.BoundedListFullException e) {
            return new RecordCollectionResponse(result, true, true);
        }
        return new RecordCollectionResponse(result, true, false);
    }

    /**
     * Lists the referrers of the item named by request.getValue, within the requested window. A
     * ROOT_MARKER entry adds the item's root records instead of a referrer. When the request is
     * enabled, outgoingRefs.closeAll runs on the results even if the window filled up.
     */
    private RecordCollectionResponse createIncomingReferences(FilteredIdSetRequest request) throws IOException {
        BoundedSet<MonitorRecord> result = new BoundedSet<MonitorRecord>(request.getEndIndex(), request.getStartIndex());
        try {
            try {
                IntIterator itr = getIterator((int) request.getValue(), true, false);
                while (itr.hasNext()) {
                    int reference = itr.next();
                    if (reference == ROOT_MARKER) {
                        collectRoots((int) request.getValue(), result);
                        continue;
                    }
                    collectReferences(result, reference, (int) request.getValue());
                }
            } finally {
                if (request.isEnabled()) {
                    outgoingRefs.closeAll(result, false);
                }
            }
        } catch (BoundedSet.BoundedSetFullException ov) {
            return new RecordCollectionResponse(result, false, true);
        }
        return new RecordCollectionResponse(result, false, false);
    }

    /**
     * Adds a record for each outgoing reference of id that points at target. Class objects report
     * their own references through addReferencesTo.
     */
    public void collectReferences(final Collection<MonitorRecord> result, int id, final int target) throws IOException {
        this.visitOutgoing(id, new ReferenceVisitor() {
            private HeapItem item;

            @Override
            public boolean accept(HeapEntry entry) throws IOException {
                if (entry.getValueType() == HeapValueType.CONCRETE_CLASS) {
                    getObjectMap().get(entry.getInfo()).addReferencesTo(target, result);
                    return false;
                }
                item = toObject(entry, false);
                return true;
            }

            @Override
            public boolean visit(int refId, int index, boolean strong) throws IOException {
                if (refId == target) {
                    MonitorRecord ref = new MonitorRecord(getFieldKind(item), Long.valueOf(item.getObjectId()), Long.valueOf(0L), index, item);
                    result.add(ref);
                }
                return true;
            }
        });
    }


    /**
     * Reports outgoing references of a class object. With no static field list, every data value
     * is read as an item index. Otherwise only object-typed static fields are checked, followed by
     * field refs, array refs, the class loader and the superclass object, each under its own
     * reference type.
     */
    private void collectFields(Collection<MonitorRecord> result, ClassDump source, ReferenceCursor selected) throws IOException {
        List<Field2> declaredFields = source.getInfo().getStaticFields();
        if (declaredFields == null) {
            for (int fieldIndex = 0; fieldIndex < source.getData().size(); fieldIndex++) {
                int value = ((Long) source.getData().get(fieldIndex)).intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.STATIC_FIELD, fieldIndex);
                    ref.setSource(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }
        } else {
            for (int fieldIndex = 0; fieldIndex < source.getData().size(); fieldIndex++) {
                if (declaredFields.get(fieldIndex).isObjectType()) {
                    int value = ((Long) source.getData().get(fieldIndex)).intValue();
                    if (isSelected(value, selected)) {
                        AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.STATIC_FIELD, fieldIndex);
                        ref.setSource(getObjectAtIndex(value, false));
                        result.add(ref);
                    }
                }
            }
            for (int fieldIndex = 0; fieldIndex < source.getFieldRefs().size(); fieldIndex++) {
                int value = source.getFieldRefs().get(fieldIndex).getObjectId().intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.CONSTANT, fieldIndex);
                    ref.setSource(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }

            for (int fieldIndex = 0; fieldIndex < source.getArrayRefs().size(); fieldIndex++) {
                int value = source.getArrayRefs().get(fieldIndex).getObjectId().intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.INTERFACES, fieldIndex);
                    ref.setSource(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }
            int value = source.getClassLoaderRef().getObjectId().intValue();
            if (isSelected(value, selected)) {
                AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.CLASS_LOADER, 0);
                ref.setSource(getObjectAtIndex(value, false));
                result.add(ref);
            }

            ClassData superClass = source.getInfo().getSuperclass();
            if (superClass != null) {
                ClassDump superClassDump = itemsByClass.get(superClass);
                // The superclass counts only when its class object is present in itemsByClass.
                if (superClassDump != null && isSelected((int) superClassDump.getLength(), selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.SUPERCLASS, 0);
                    ref.setSource(getObjectAtIndex((int) superClassDump.getLength(), false));
                    result.add(ref);
                }
            }
        }
    }

    /**
     * -1 means no target. A null selection accepts every other id.
     */
    private boolean isSelected(int id, ReferenceCursor selected) {
        return id != -1 && (selected == null || selected.contains(id));
    }

    private ReferenceType getFieldKind(HeapItem item) {
        return item.getValueType() == HeapValueType.INSTANCE_OF_CLASS ? ReferenceType.INSTANCE_FIELD : ReferenceType.CLASS_ARRAY_CONTENT;
    }


    /**
     * Adds one record per pending root entry naming id, carrying that entry's type, time and size.
     * The item itself is loaded at most once.
     */
    public void collectRoots(int id, Collection<MonitorRecord> result) throws IOException {
        HeapItem item = null;
        for (com.zendeno.core.decode.HeapItem pend : pendingItems) {
            if (pend.getId() == id) {
                if (item == null) {
                    item = getObjectAtIndex(id, false);
                }
                result.add(new MonitorRecord(pend.getType(), Long.valueOf(pend.getAllocationTime()), Long.valueOf(pend.getShallowSize()), 0, item));
            }
        }
    }

    public IntIterator getIterator(int id, boolean includeA, boolean includeB) throws IOException {
        return setIndex.iterate(id, includeA, includeB);
    }

    public int getCount(int id) {
        return setIndex.sizeOf(id);
    }


    /**
     * Runs one command. NativeIoException propagates unchanged. Any other failure is printed,
     * unwrapped by one cause level and turned into the command's error result, tagged with the
     * cached analysis file. clear is called on every page after the command, whether or not it
     * succeeded.
     */
    @Override
    public ProfilingData execute(CommandType command,
                                       SnapshotSerializable data) throws IOException {
        ensureClassObject();
        try {
            return dispatch(command, data);
        } catch (NativeIoException e) {
            throw e;
        } catch (Throwable thr) {
            Throwable t = thr;
            if (t.getCause() != null) {
                t = t.getCause();
            }
            t.printStackTrace();
            ProfilingData d = errorResult(command, t);
            if (d != null) {
                d.setAnalysisFile(dumpFile);
            }
            return d;
        } finally {
            for (ObjectIdSet s : idSets) {
                s.clear();
            }
        }
    }


    /**
     * Gives each command an error result of the same type as its normal result, or null for
     * commands this class does not answer.
     */
    protected ProfilingData errorResult(CommandType command,
                                        Throwable thr) {
        switch (command) {
            case HEAP_DUMP:
            case HEAP_DUMP_CREATE_DATASET:
                return new HeapDumpSetData(thr);
            case HEAP_DUMP_DATA_CLASSES:
                return new FlaggedListRecord(thr);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return new ThreadResponse(thr);
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return new RecordCollectionResponse(thr, false);
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return new RecordCollectionResponse(thr, true);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return new FilteredItemList(thr);
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return new ObjectRecordReply(thr);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return new ObjectRecordResponse(thr);
            case HEAP_DUMP_PATH_TO_ROOT:
                return new RecordStatusResponse(thr);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return new ClassRecordsResponse(thr);
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return new com.zendeno.core.data.ValueRecord(thr);
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return new ResultException(thr);
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new RangedItemList(thr);
            case HEAP_DUMP_DATA_CHRONO:
                return new IndexedListRecord(thr);
            default:
                return null;
        }
    }


    /**
     * Routes each command to its handler, casting the request to the type that command carries;
     * unknown commands yield null. HEAP_DUMP returns an empty set result until some page exists.
     */
    protected ProfilingData dispatch(CommandType command, SnapshotSerializable data) throws IOException {
        switch (command) {
            case HEAP_DUMP:
                if (idSets.size() == 0) {
                    return new HeapDumpSetData();
                }
                return new HeapDumpSetData(this.idSets.get(0), dumpState, backupFile);
            case HEAP_DUMP_CREATE_DATASET:
                return createDataset((BaseRequest) data);
            case HEAP_DUMP_DATA_CLASSES:
                return createClassesResult((ToggleRequest) data);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return getItemResult((int) ((LongValueRequest) data).getValue());
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return createIncomingReferences((FilteredIdSetRequest) data);
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return createOutgoingReferences((FilteredIdSetRequest) data);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return createItemData((ItemCountRequest) data, true);
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return createItemData((ItemCountRequest) data, false);
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return cumulativeRefs.collectOutgoing((EnabledRequest) data);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return cumulativeRefs.collectIncoming((ProfileFieldRequest) data);
            case HEAP_DUMP_PATH_TO_ROOT:
                return ReferrerSearch.findReferrers(this, (ReferenceQuery) data);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return ShortestPathFinder.findShortestPath(this, (PathQuery) data);
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return createDeepSizeResult(((BaseRequest) data).getKind());
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return getBiggestObjects(((BaseRequest) data).getKind());
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return getDominatedSuccessors((int) ((LongValueRequest) data).getValue());
            case HEAP_DUMP_DATA_CHRONO:
                return chronoData.createChronoData(((BaseRequest) data).getKind());
            default:
                return null;
        }
    }


    /**
     * Returns the dominator children of id whose retained size is below the parent's divided by
     * BIGGEST_MIN_SIZE_DIVIDER, or nothing when there is no dominator tree. Blocks until the
     * dominator phase is reached.
     */
    private IntList getSmallChildren(int id) throws IOException {
        IntList result = new IntArrayList();
        awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            long localSize = getRetainedSizeOf(id);
            for (int cid : dominator.readChildren(id)) {
                if (getRetainedSizeOf(cid) < localSize / BIGGEST_MIN_SIZE_DIVIDER) {
                    result.add(cid);
                }
            }
        }
        return result;
    }

    /**
     * Splits the dominator children of id by the same cut. Large children are returned fully
     * loaded; small ones are only summed up by count, total and largest retained size. With a
     * parent of 10,000 bytes and children of 60, 40 and 30, one item is returned, and others is 2,
     * total 70, max 40.
     */
    private RangedItemList getDominatedSuccessors(int id) throws IOException {
        List<HeapItem> children = new ArrayList<>();
        long maxSize = 0L;
        long total = 0L;
        int others = 0;
        awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            long localSize = getRetainedSizeOf(id);
            for (int cid : dominator.readChildren(id)) {
                long descendantSize = getRetainedSizeOf(cid);
                if (descendantSize >= localSize / BIGGEST_MIN_SIZE_DIVIDER) {
                    children.add(getObjectAtIndex(cid, true));
                } else {
                    others++;
                    total += descendantSize;
                    maxSize = Math.max(descendantSize, maxSize);
                }
            }
        }
        return new RangedItemList(children, maxSize, total, others);
    }

    /**
     * Largest objects of the page, measured against the total size of page 0.
     */
    private ResultException getBiggestObjects(int id) throws IOException {
        ObjectIdSet curr = getPage(id);
        return new ResultException(curr.getLargestObjects(getPage(0).getTotalSize()));
    }

    /**
     * Running out of memory yields a result marked as failed instead of an error.
     */
    private com.zendeno.core.data.ValueRecord createDeepSizeResult(int referenceSetId) throws IOException {
        ObjectIdSet set = getPage(referenceSetId);
        try {
            return new com.zendeno.core.data.ValueRecord(referenceSetId, set.getDeepSize(), set.getSelectionDeepSize());
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            return new com.zendeno.core.data.ValueRecord(referenceSetId, true);
        }
    }

    @Override
    public HeapDumpSetData getHeapDumpData() {
        ensureClassObject();
        return new HeapDumpSetData(getPage(0), dumpState, backupFile);
    }

    /**
     * The request's reverse flag is inverted to give the forward flag; the scratch store backs the
     * paging.
     */
    private FilteredItemList createItemData(ItemCountRequest request, boolean initial) throws IOException {
        return getPage(request.getKind()).page(initial, request.getCount(), request.getItem(), !request.isReverse(), tempSetsFile);
    }


    /**
     * The class list comes from the connection; it is null when the session has no connection.
     */
    public ObjectLookup<ClassData> getClassList() {
        return progressReporter == null ? null : progressReporter.getStatistics().getObjects();
    }


    public Map<Long, MethodEntry> getStoredObjects() {
        return progressReporter == null ? null : progressReporter.getTreeModel().getObjects2();
    }


    public Map<Long, ThreadDetails> getStoredData() {
        return progressReporter == null ? null : progressReporter.getThreadDumps();
    }

    /**
     * Builds a new page from a dataset request. Request types are tested in order, and the first
     * match wins. Query and inspection requests return their own results. Unmatched requests
     * produce a set result built from null.
     */
    private ProfilingData createDataset(BaseRequest request) throws IOException {
        ObjectIdSet set = null;
        if (request instanceof ObjectRecordRequest) {
            ObjectRecordRequest selection = (ObjectRecordRequest) request;
            set = collectSummaries(createPage(false), selection.getRecords(), selection.getKind(), selection.isSorted(), 0, 100);
        } else if (request instanceof IdCollectionRequest) {
            set = createObjectSet((IdCollectionRequest) request);
        } else if (request instanceof RelationRequest) {
            set = cumulativeRefs.collectRelations((RelationRequest) request);
        } else if (request instanceof ClassRecordRequest) {
            set = chronoData.createSet((ClassRecordRequest) request);
        } else if (request instanceof NullableLongRequest) {
            set = outgoingRefs.createSet((NullableLongRequest) request);
        } else if (request instanceof DualIdRequest) {
            set = createDominatorSet((DualIdRequest) request);
        } else if (request instanceof StackFrameRequest) {
            set = createUniqueSet((StackFrameRequest) request);
        } else {
            if (request instanceof QueryRequest) {
                return new HeapQueryRunner(this).run((QueryRequest) request);
            }
            if (request instanceof InspectionRequest) {
                return heapNodes.runInspection((InspectionRequest) request);
            }
            if (request instanceof ClassLoaderRequest) {
                set = new ClassGrouping(this).objectsOfLoader(((ClassLoaderRequest) request).getClassLoaderId());
            }
        }
        return new HeapDumpSetData(set);
    }

    /**
     * Uses the requested page, or, when values are given, a page built from those class summaries.
     * Page 0 is returned as it is; any other page is passed to objectCache.createUniqueSet.
     */
    private ObjectIdSet createUniqueSet(StackFrameRequest request) throws IOException {
        ObjectIdSet set = getPage(request.getKind());
        if (request.getValues() != null && request.getValues().size() > 0) {
            set = collectSummaries(ObjectIdSet.create(-1, true, this, tempSetsFile), request.getValues(), request.getKind(), false, 0, 20);
        }
        if (set.getLevel() == 0) {
            return set;
        }
        return objectCache.createUniqueSet(set.getIndex(), set.getPageStore());
    }

    private ObjectIdSet createDominatorSet(DualIdRequest request) throws IOException {
        ObjectIdSet result = createPage(true);
        setLastGroup(result.getLevel());
        awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            IntList todo = new IntArrayList();
            for (Long id : request.getSourceIds()) {
                int refId = id.intValue();
                HeapEntry data = getItemData(refId);
                resolveRefClass(data);
                result.addRecord(data, refId);
                todo.add(refId);
            }
            for (Long id : request.getTargetIds()) {
                IntIterator iter = getSmallChildren(id.intValue()).iterator();
                while (iter.hasNext()) {
                    int child = iter.next();
                    HeapEntry data = getItemData(child);
                    resolveRefClass(data);
                    result.addRecord(data, child);
                    todo.add(child);
                }
            }
            while (!todo.isEmpty()) {
                for (int child : dominator.readChildren(todo.removeAt(todo.size() - 1))) {
                    RecordInfo childInfo = getItemData(child);
                    resolveRefClass(childInfo);
                    result.addRecord(childInfo, child);
                    if (!childInfo.getValueType().isArray()) {
                        todo.add(child);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects items by class address, item index or tag, where a tag is an address resolved
     * through the address index. Extra ids add their small dominator children.
     */
    private ObjectIdSet createObjectSet(IdCollectionRequest request) throws IOException {
        ObjectIdSet result = createPage(false);
        if (request.getIdKind() == IdCollectionRequest.IdKind.CLASS_ID) {
            for (Long id : request.getIds()) {
                ClassDump dump = getClassCache().get(id.longValue());
                if (dump != null) {
                    result.addRecord(dump, (int) dump.getLength());
                }
            }
        } else {
            for (Long id : request.getIds()) {
                int refId = resolveIdOrTag(id, request.getIdKind() == IdCollectionRequest.IdKind.TAG);
                result.addRecord(getItemData(refId), refId);
            }
        }
        for (Long id : request.getExtraIds()) {
            IntIterator iter = getSmallChildren(id.intValue()).iterator();
            while (iter.hasNext()) {
                int child = iter.next();
                result.addRecord(getItemData(child), child);
            }
        }
        return result;
    }

    private int resolveIdOrTag(Long id, boolean tag) throws IOException {
        if (tag) {
            return lookupAddressIndex(id);
        }
        return id.intValue();
    }


    /**
     * Adds the offset to the item's class instances, except for class objects. With pooling on,
     * this happens only when add is false.
     */
    public final void markAsShown(RecordInfo info,
                                  int offset,
                                  boolean add) {
        ClassData cd = info.getInfo();
        if ((!pooling || !add) && cd != null && info.getValueType() != HeapValueType.CONCRETE_CLASS) {
            cd.addInstance(offset, instanceCache);
        }
    }


    /**
     * Collects instances of the given classes and kinds into result. The class instance lists are
     * read directly when every class is known, not excluded and has a list, the source is page 0,
     * and all is set, the dump is not truncated, or mode_index is not 0. Otherwise the source
     * page, and rootSet when all is set, is scanned item by item. Progress runs from
     * progressOffset to progressOffset plus progressRange.
     */
    public ObjectIdSet collectSummaries(ObjectIdSet result,
                                        List<ClassSummary> classes,
                                        int setId,
                                        boolean all,
                                        int progressOffset,
                                        int progressRange) throws IOException {
        // Sized for the class count at a 0.75 load factor, with a minimum of 16: 30 classes give
        // 41.
        LongSet classIds = new LongArrayList(Math.max((int) (classes.size() / 0.75F) + 1, 16));
        Set<HeapValueType> selectedTypes = new HashSet<HeapValueType>();
        boolean needsScan = false;
        int instanceTotal = 0;
        for (ClassSummary summary : classes) {
            for (Long id : summary.getClassIds()) {
                if (id != null && id.longValue() != 0L) {
                    classIds.add(id.longValue());
                    ClassData cls = getClassList().get(id.longValue());
                    if (cls != null) {
                        // Any class that is excluded, has no instance list or is unknown forces
                        // the item-by-item scan.
                        if (cls.isExcluded()) {
                            needsScan = true;
                        }
                        IntCollection instances = cls.getInstances();
                        if (instances != null) {
                            instanceTotal += instances.size();
                        } else {
                            needsScan = true;
                        }
                    } else {
                        needsScan = true;
                    }
                }
            }
            selectedTypes.addAll(summary.getLoaders());
        }
        ObjectIdSet source = getPage(setId);
        int total = source.size();
        long progress = 0L;
        if (!needsScan && setId == 0 && (all || !truncated || mode_index != 0)) {
            LongIterator classIterator = classIds.iterator();
            while (classIterator.hasNext()) {
                ClassData classData = getClassList().get(classIterator.next());
                if (classData == null) {
                    continue;
                }
                // Reads as (truncated && !all) || reachableOnly. In that case each entry is
                // loaded, and in a truncated dump entries whose count equals mode_index are
                // skipped.
                if (truncated && !all || reachableOnly) {
                    IntIterator iter = classData.getInstances().iterator();
                    while (iter.hasNext()) {
                        int id = iter.next();
                        HeapEntry entry = getItemData(id);
                        reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / instanceTotal);
                        if (truncated && !all) {
                            if (entry.getCount() != mode_index) {
                                result.addRecord(entry, id);
                            }
                            continue;
                        }
                        result.addRecord(entry, id);
                    }
                    continue;
                }
                // Otherwise instances are added from the class data alone, each with the class's
                // instance size, without reading any entry.
                IntIterator iter = classData.getInstances().iterator();
                while (iter.hasNext()) {
                    int id = iter.next();
                    reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / instanceTotal);
                    result.addObject(id, classData.getTypeKind(), classData, 0, classData.getInstanceSize());
                }
            }
        } else {
            if (all) {
                total += rootSet.size();
                progress = collectFromIterator(result, rootSet.iterator(), progressOffset, progressRange, classIds, selectedTypes, total, progress);
            }
            collectFromIterator(result, source.iterator(), progressOffset, progressRange, classIds, selectedTypes, total, progress);
        }
        return result;
    }

    /**
     * Adds each item whose kind is selected and that is a class object, has no class, or belongs
     * to a selected class. Returns the updated progress so that two calls can share one count.
     */
    protected long collectFromIterator(ObjectIdSet result, IntIterator itr, int progressOffset, int progressRange, LongSet classIds, Set<HeapValueType> selectedTypes, int total, long progress) throws IOException {
        while (itr.hasNext()) {
            int id = itr.next();
            RecordInfo entry = getItemData(id);
            ClassData cls = entry.getInfo();
            HeapValueType valueType = entry.getValueType();
            if (selectedTypes.contains(valueType) && (valueType == HeapValueType.CONCRETE_CLASS || cls == null || classIds.contains(cls.getAddress()))) {
                result.addRecord(entry, id);
            }
            reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / total);
        }
        return progress;
    }

    /**
     * Builds the class summary of a page and caches it on the page as its filter. With extra sizes
     * and a dominator tree, each class gets the size retained by its instances as a group.
     * Otherwise the page's counts are gathered into the layouts when it is not lastGroup, and then
     * copied out.
     */
    private FlaggedListRecord createClassesResult(ToggleRequest request) throws IOException {
        FlaggedListRecord result = new FlaggedListRecord(request.isEnabled());
        ObjectIdSet curr = getPage(request.getKind());
        // The cached summary is returned when extra sizes are not requested, or when it is
        // flagged.
        if (curr.getFilter() != null && (!request.isEnabled() || curr.getFilter().isFlagged())) {
            return curr.getFilter();
        }
        if (request.isEnabled()) {
            awaitStage(ProgressReporter.Phase.DOMINATOR_TREE);
        }
        if (request.isEnabled() && curr.getFilter() != null && getDominatorTree() != null) {
            setLastGroup(request.getKind());
            long instanceTotal = 0L;
            Map<String, UniqueSizeCalculator.ChildList> children = new HashMap<String, UniqueSizeCalculator.ChildList>();
            int childListIdx = 1;
            // Each plain class in the cached summary gets a numbered child list sized to its
            // instance count. Groups of same-named classes get no list, so they receive their
            // shallow size further down.
            for (ClassSummary summary : curr.getFilter().getItems()) {
                if (!(summary instanceof ItemGroup)) {
                    long classId = summary.getClassIds().iterator().next();
                    children.put(getClassList().get(classId).getName(),
                            UniqueSizeCalculator.newChildList(childListIdx++, (int) summary.getInstanceCount()));
                    instanceTotal += summary.getInstanceCount();
                }
            }
            long itemTotal = curr.getArrayCount() + curr.getInstanceCount();
            long progress = 0L;
            // store maps each item index of the page to the list of its class. This first pass
            // reports progress from 0 to 40, every 300 items.
            try (NativeIntStore store = new NativeIntStore(getItemCount())) {
                IntIterator currIds = curr.iterator();
                while (currIds.hasNext()) {
                    int id = currIds.next();
                    OutgoingStore ref = itemStore.storeAt(id);
                    if (ref != null) {
                        ClassData cd = resolveRefClass(ref.get(id, false));
                        if (cd != null && !cd.isIgnoredForRetained()) {
                            UniqueSizeCalculator.ChildList list = children.get(cd.getName());
                            if (list != null) {
                                list.add(id);
                                store.set(id, list.getListIndex());
                            }
                        }
                    }
                    if ((progress += 1L) % 300L == 0L) {
                        reportProgress(ProgressStage.CALCULATING_RETAINED_SIZE, progress * 40L / itemTotal);
                    }
                }
                final long stepTotal = instanceTotal;
                UniqueSizeCalculator.Step step = new UniqueSizeCalculator.Step() {
                    long steps;

                    @Override
                    public void step() {
                        if ((steps += 1L) % 300L == 0L) {
                            reportProgress(ProgressStage.CALCULATING_RETAINED_SIZE, 40L + steps * 60L / stepTotal);
                        }
                    }
                };
                // A class without a list gets its shallow size as extra size, and a class with one
                // instance gets that instance's retained size. Longer lists go through
                // UniqueSizeCalculator, which reports progress from 40 to 100.
                Map<String, ClassSummary> summaries = buildClassSummaries();
                for (Map.Entry<String, ClassSummary> oe : summaries.entrySet()) {
                    UniqueSizeCalculator.ChildList top = children.get(oe.getKey());
                    if (top == null) {
                        oe.getValue().setExtraSize(oe.getValue().getShallowSize());
                        continue;
                    }
                    progress += oe.getValue().getInstanceCount();
                    if (top.size() > 1) {
                        oe.getValue().setExtraSize(new UniqueSizeCalculator(this, store, top).calculate(step));
                        continue;
                    }
                    oe.getValue().setExtraSize(getRetainedSizeOf(top.get(0)));
                }
                result.getItems().addAll(summaries.values());
            }
        } else {
            // Counts are recomputed only when another page was summarized last. A page of arrays
            // of a single kind, or of instances of a single class, is set in one step from the
            // page totals. Any other page is walked, and each item is counted by resolveRefClass.
            if (request.getKind() != lastGroup) {
                setLastGroup(request.getKind());
                HeapItemClass single = curr.getUniformKind();
                if (curr.getInstanceCount() == 0 && single != null) {
                    ClassData cls = getClassList().get(single.getObjectId());
                    if (cls == null) {
                        cls = classesByKind.get(single.getValueType());
                    }
                    if (cls != null) {
                        cls.getLayout().setInstanceCount((long) curr.getArrayCount());
                        cls.getLayout().setShallowSize(curr.getTotalSize());
                    }
                } else if (curr.getArrayCount() == 0 && curr.getSingleClassId() != 0L) {
                    ClassData cls = getClassList().get(curr.getSingleClassId());
                    if (cls != null) {
                        cls.getLayout().setInstanceCount((long) curr.getInstanceCount());
                        cls.getLayout().setShallowSize(curr.getTotalSize());
                    }
                } else {
                    IntIterator iter = curr.iterator();
                    while (iter.hasNext()) {
                        int id = iter.next();
                        OutgoingStore refs = itemStore.storeAt(id);
                        if (refs != null) {
                            resolveRefClass(refs.get(id, false));
                        }
                    }
                }
            }
            result.getItems().addAll(buildClassSummaries().values());
        }
        // Cached so the next request for the same page can reuse it.
        curr.setFilter(result);
        return result;
    }

    /**
     * Copies each class layout that has instances into a map keyed by class name, so later layout
     * resets leave the result unchanged.
     */
    private Map<String, ClassSummary> buildClassSummaries() {
        Map<String, ClassSummary> summaries = new HashMap<>();
        for (ClassData cd : getClassList().values()) {
            ClassSummary cs = cd.getLayout();
            if (cs.getInstanceCount() > 0L) {
                ClassSummary copy = cs.copy();
                ClassSummary prevEntry = summaries.get(cd.getName());
                if (prevEntry != null) {
                    // Classes sharing a name, for example from different class loaders, are merged
                    // into one ItemGroup.
                    if (prevEntry instanceof ItemGroup) {
                        prevEntry.absorb(copy);
                    } else {
                        ItemGroup cg = new ItemGroup(cd.getName());
                        cg.absorb(prevEntry);
                        cg.absorb(copy);
                        summaries.put(cd.getName(), cg);
                    }
                } else {
                    summaries.put(cd.getName(), copy);
                }
            }
        }
        return summaries;
    }

    /**
     * Zeroes the instance count and shallow size of every class before a page's counts are
     * gathered. The page id only records whose counts the layouts hold.
     */
    public void setLastGroup(int lastGroup) {
        for (ClassData cd : getClassList().values()) {
            cd.getLayout().setInstanceCount(0L);
            cd.getLayout().setShallowSize(0L);
        }
        this.lastGroup = lastGroup;
    }

    public int getLastGroup() {
        return lastGroup;
    }


    /**
     * Looks up java.lang.Class in the class list and adds it to each page that holds class
     * objects. Once found, it is kept. Until then, every call searches again.
     */
    protected void ensureClassObject() {
        if (classObject == null) {
            ObjectLookup<ClassData> classMap = getClassList();
            if (classMap != null) {
                for (ClassData classData : classMap.values()) {
                    if (classData.getName().equals("java.lang.Class")) {
                        classObject = classData;
                        break;
                    }
                }
            }
            if (classObject != null) {
                for (ObjectIdSet selection : idSets) {
                    if (selection.hasConcreteClass()) {
                        selection.getObjects().add(classObject);
                    }
                }
            }
        }
    }


    @Override
    public File getHeapFileLocation() {
        return heapFile;
    }


    /**
     * Tells the caller whether execute handles the command, and prepares some commands it does not
     * handle. Owner-filter requests record their page for fillSelected. Evaluation and script
     * requests get shallow sizes filled in, and allocation requests are given their source page.
     * HEAP_DUMP is handled here only when the connection holds no tree data.
     */
    @Override
    public boolean supports(CommandType command,
                            SnapshotSerializable data) {
        switch (command) {
            case HEAP_DUMP:
                return !progressReporter.hasTreeData();
            case HEAP_DUMP_CREATE_DATASET:
                if (!(data instanceof OwnerFilterRequest) && !(data instanceof OwnerFilterGroupRequest)) {
                    return true;
                }
                selectedSetId = ((BaseRequest) data).getKind();
                return false;
            case HEAP_DUMP_DATA_CLASSES:
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
            case HEAP_DUMP_PATH_TO_ROOT:
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
            case HEAP_DUMP_DATA_CHRONO:
                return true;
            case HEAP_DUMP_DATA_TO_STRING:
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                for (GroupedRequest.Group entry : ((GroupedRequest) data).getGroups()) {
                    resolveSizes(entry.getEntries());
                }
                return false;
            case HEAP_DUMP_STRING_SCRIPT:
                resolveSizes(((ClassBundleRequest) data).getEntries());
                return false;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            case HEAP_DUMP_DATA_ALLOCATIONS: {
                RecordRequest allocationRequest = (RecordRequest) data;
                allocationRequest.setSource(getPage(allocationRequest.getKind()), this);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * For each element that is not enabled, its id is replaced by that item's shallow size. Errors
     * are printed, and the element is left unchanged.
     */
    private void resolveSizes(Collection<IdFlagPair> elements) {
        for (IdFlagPair element : elements) {
            try {
                if (!element.isEnabled()) {
                    element.setId(getShallowSizeOf((int) element.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 0 for items without a store.
     */
    protected final long getShallowSizeOf(int id) throws IOException {
        OutgoingStore refs = this.itemStore.storeAt(id);
        if (refs != null) {
            return refs.getShallowSize(id);
        }
        return 0L;
    }


    /**
     * Narrows an owner-filter result to items of the page recorded by supports. The allocation
     * addresses are mapped to existing ids without creating new ones. An item is kept when its
     * count is non-zero and is one of those ids, and the kept items replace the result's content.
     */
    @Override
    public void fillSelected(ProfilingData result) throws IOException {
        if (result instanceof HeapDumpSetData) {
            HeapDumpSetData setData = (HeapDumpSetData) result;
            LongSet addresses = setData.getAllocationIds();
            if (addresses != null) {
                ReferenceCursor owners = new BitSetIntSet(addresses.size());
                LongIterator iter = addresses.iterator();
                while (iter.hasNext()) {
                    int owner = getIdForAddress(toGlobalAddress(iter.next()), false);
                    if (owner >= 0) {
                        owners.add(owner);
                    }
                }
                ObjectIdSet selection = createPage(false);
                IntIterator ids = getPage(selectedSetId).iterator();
                while (ids.hasNext()) {
                    int id = ids.next();
                    HeapEntry entry = getItemData(id);
                    int owner = entry.getCount();
                    if (owner != 0 && owners.contains(owner)) {
                        selection.addRecord(entry, id);
                    }
                }
                setData.copyFrom(selection);
            }
        }
    }

    public boolean isSupportedLive() {
        return false;
    }

    /**
     * Subclasses return true to keep the address index file after build.
     */
    protected boolean isTwoPass() {
        return false;
    }


    public boolean isReady() {
        return true;
    }


    /**
     * The percentage is truncated to an int.
     */
    public final void reportProgress(ProgressStage stage, long percent) {
        reportProgress(stage, (int) percent);
    }

    protected final void reportProgress(ProgressStage stage, int percent) {
        if (progressReporter != null) {
            progressReporter.reportProgress(stage, percent, memoryWarning);
        }
    }


    /**
     * Lets the connection check for interruption between the steps of loading and saving.
     */
    public void flushProgress() {
        if (progressReporter != null) {
            progressReporter.checkInterrupt();
        }
    }


    /**
     * Blocks until the background job reaches the given phase.
     */
    public void awaitStage(ProgressReporter.Phase stage) {
        progressState.awaitState(stage);
    }


    /**
     * Finishes the scan stores and flushes the referrer index. It then closes the stores of
     * rootSet and page 0 when they can be closed. Finally it writes initial.dat: for each class
     * with instances, a true marker, the class index, the instance count and the shallow size,
     * with a false marker at the end. getClassIndex may hand out new indices here, and they reach
     * main.dat only if getFile runs afterwards.
     */
    public void saveInitialStats() throws IOException {
        closeWorkFiles();
        setIndex.flush();
        if (rootSet.getPageStore() instanceof Closeable) {
            ((Closeable) rootSet.getPageStore()).close();
        }
        if (idSets.get(0).getPageStore() instanceof Closeable) {
            ((Closeable) idSets.get(0).getPageStore()).close();
        }
        if (analysisDir != null) {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "initial.dat"))));
            for (ClassData cls : getClassList().values()) {
                ClassSummary sum = cls.getLayout();
                if (sum.getInstanceCount() > 0L) {
                    os.writeBoolean(true);
                    os.writeInt(getClassIndex(cls));
                    os.writeLong(sum.getInstanceCount());
                    os.writeLong(sum.getShallowSize());
                }
            }
            os.writeBoolean(false);
            os.close();
        }
    }

    public int getModeIndex() {
        return mode_index;
    }
}
