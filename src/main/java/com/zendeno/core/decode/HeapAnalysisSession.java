package com.zendeno.core.decode;

import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.core.decode.index.AddressIndex;
import com.zendeno.core.decode.dominator.DominatorCalculator;
import com.zendeno.core.d.dominator.DominatorFile;
import com.zendeno.core.decode.index.MapStore;
import com.zendeno.core.decode.index.ObjectIndex;
import com.zendeno.core.heap.grouping.ClassGrouping;
import com.zendeno.core.heap.grouping.InspectionRunner;
import com.zendeno.core.decode.items.ArrayItem;
import com.zendeno.core.decode.items.InstanceItem;
import com.zendeno.core.memory.Bits;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.decode.memory.array.RetainedSizeStore;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.IndexWriter;
import com.zendeno.core.dump.outgoing.OutgoingStore;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.dump.outgoing.TypedObjectIndex;
import com.zendeno.core.query.CacheValidator;
import com.zendeno.core.decode.query.ChronoQuery;
import com.zendeno.core.query.HeapQueryRunner;
import com.zendeno.core.decode.query.ObjectCache;
import com.zendeno.core.query.ObjectGraph;
import com.zendeno.core.query.ReferrerSearch;
import com.zendeno.core.query.ShortestPathFinder;
import com.zendeno.core.query.UniqueSizeCalculator;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.d.references.ReferenceCollector;
import com.zendeno.core.heap.AnnotatedReference;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassGroup;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ReferenceRecord;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.SingleTypeInfo;
import com.zendeno.core.heap.StoredObject;
import com.zendeno.core.heap.StoredRecord;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.protocol.AnalysisStatus;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.protocol.comm.CoreException;
import com.zendeno.core.protocol.data.BiggestObjectsResponse;
import com.zendeno.core.protocol.data.ChronoResponse;
import com.zendeno.core.protocol.data.ClassesResponse;
import com.zendeno.core.protocol.data.CumulatedIncomingResponse;
import com.zendeno.core.protocol.data.CumulatedOutgoingResponse;
import com.zendeno.core.protocol.data.DeepSizeResponse;
import com.zendeno.core.protocol.data.DominatedSuccessorsResponse;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.protocol.data.HeapItemListResponse;
import com.zendeno.core.protocol.data.HeapItemResponse;
import com.zendeno.core.protocol.data.PathBetweenObjectsResponse;
import com.zendeno.core.protocol.data.PathToRootResponse;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.protocol.data.ReferencesResponse;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.recording.IdFlagPair;
import com.zendeno.core.protocol.request.heap.AllocationRequest;
import com.zendeno.core.protocol.request.heap.ChronoSetRequest;
import com.zendeno.core.protocol.request.heap.ClassLoaderRequest;
import com.zendeno.core.protocol.request.heap.ClassSelectionRequest;
import com.zendeno.core.protocol.request.heap.ClassesRequest;
import com.zendeno.core.protocol.request.heap.CumulatedIncomingRequest;
import com.zendeno.core.protocol.request.heap.CumulatedOutgoingRequest;
import com.zendeno.core.protocol.request.heap.CumulatedReferencesSetRequest;
import com.zendeno.core.protocol.request.heap.DataSetRequest;
import com.zendeno.core.protocol.request.heap.DominatorSetRequest;
import com.zendeno.core.protocol.request.heap.ExpressionRequest;
import com.zendeno.core.protocol.request.heap.GraphSetRequest;
import com.zendeno.core.protocol.request.heap.ItemListRequest;
import com.zendeno.core.protocol.request.heap.ItemRequest;
import com.zendeno.core.protocol.request.heap.ObjectSelectionRequest;
import com.zendeno.core.protocol.request.heap.OwnerFilterGroupRequest;
import com.zendeno.core.protocol.request.heap.OwnerFilterRequest;
import com.zendeno.core.protocol.request.heap.PathBetweenObjectsRequest;
import com.zendeno.core.protocol.request.heap.PathToRootRequest;
import com.zendeno.core.report.request.QueryRequest;
import com.zendeno.core.protocol.request.heap.ReferencesRequest;
import com.zendeno.core.protocol.request.heap.StringScriptRequest;
import com.zendeno.core.protocol.request.heap.UniqueSetRequest;
import com.zendeno.core.protocol.request.heap.inspection.InspectionRequest;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.io.IoUtils;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lists.IntArrayList;
import com.zendeno.core.util.collections.lists.IntList;
import com.zendeno.core.util.primitive.maps.IntLongCursor;
import com.zendeno.core.util.collections.primitive.IntLongHashMap;
import com.zendeno.core.util.collections.primitive.IntLongMap;
import com.zendeno.core.util.collections.primitive.LongIntHashMap;
import com.zendeno.core.util.collections.primitive.LongIntMap;
import com.zendeno.core.util.primitive.maps.LongObjectHashMap;
import com.zendeno.core.util.primitive.maps.LongObjectMap;
import com.zendeno.core.util.primitive.sets.BitIntSet;
import com.zendeno.core.util.primitive.sets.IntSet;
import com.zendeno.core.util.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.support.BoundedCollection;
import com.zendeno.core.util.sets.BoundedList;
import com.zendeno.core.util.support.Settings;
import com.zendeno.core.util.support.cache.InstanceCache;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class HeapAnalysisSession implements AnalysisSession, FileProvider {
    public static final int STACK_MARKER = -3;
    public static final int UNKNOWN_ID = -1;
    public static final int ROOT_MARKER = -2;
    public static final Long UNKNOWN_ID_LONG = Long.valueOf(-1);
    private static final int INSTANCE_POOL_BLOCK =
            Settings.getInt("instancePoolBlock", IntFileStore.DEFAULT_BLOCK_SIZE);
    private static final boolean INSTANCE_POOL_DIRECT =
            Settings.getBoolean("instancePoolDirect", true);
    private static final int SET_POOL_BLOCK =
            Settings.getInt("setPoolBlock", IntFileStore.DEFAULT_BLOCK_SIZE * 8);
    public static final int ID_SIZE = Bits.log2(4);
    private static final int BIGGEST_MIN_SIZE_DIVIDER =
            Settings.getInt("biggestObjects.minSizeDivider", 200);
    public static final boolean DEBUG_HEAP_DUMP =
            Settings.getBoolean("debugHeapDump", false);
    public static final int FAKE_REFERENCE_MARKER = -2;
    public static final int DEFAULT_ID_SIZE = 4;
    private static final int CACHE_CAPACITY = 512;
    private final TypedObjectIndex itemStore = new TypedObjectIndex();
    // starts with 1 so 0 can be used for empty items
    private int nextId = 1;
    protected Map<HeapValueType, ClassData> classesByKind;
    protected boolean pooling = false;
    protected boolean reachableOnly = false;
    protected boolean recordsFlag;
    protected boolean sortFlag;

    public enum ScanMode {
        TYPE_ONLY(false), TYPE_AND_ID(true), FULL(true);

        private final boolean withId;

        ScanMode(boolean withId) {this.withId = withId;}

        public boolean isWithId() {return withId;}
    }

    public static abstract class Visitor {
        public abstract void visitItem(HeapItem item) throws IOException;

        public abstract void visitPendingItem(PendingItem item) throws IOException;

        public abstract void visitAddress(long address) throws IOException;
    }

    private LongMapper addressTranslator;
    private ReferenceCounter counter;
    protected AddressIndex addressIndex;
    protected ObjectIndex setIndex;
    protected MapStore sizeMap;
    protected boolean hideSystemClasses = false;
    private ChronoQuery chronoData;
    private ReferenceCollector cumulativeRefs;
    private InspectionRunner heapNodes;
    protected int lastGroup = 0;
    private ObjectGraph outgoingRefs;
    private final long dumpTime;
    protected AbstractDataReader heapIndex;
    protected boolean truncated = false;
    private LongIntMap addressIds = new LongIntHashMap();
    private File heapFile;
    protected long timestamp;
    private IntLongMap idAddresses = new IntLongHashMap();
    protected boolean usesIds = true;
    protected boolean retainedEnabled = true;
    private ObjectIdSet rootSet;
    private List<PendingItem> pendingItems = new ArrayList<PendingItem>();
    protected int mode_index = 0;
    protected final NameMapper config;
    private boolean keepTemp;
    private final boolean diskBased;
    private int idSize;
    private List<ObjectIdSet> idSets = new ArrayList<ObjectIdSet>();
    private Map<ClassData, ClassDump> itemsByClass =
            new HashMap<ClassData, ClassDump>();
    private ClassData classObject;
    private File originalFile;
    private File analysisDir;
    private transient LongObjectHashMap<ClassDump> addressCache;
    private transient LongObjectHashMap<ClassDump> classCache;
    private boolean saved = false;
    private boolean tempAnalysis = false;
    protected ObjectCache objectCache;
    private NativeIntStore retainedCalc;
    private IntFileStore instanceFile;
    private IntFileStore tempSetsFile;
    private IntFileStore setsFile;
    private InstanceCache instanceCache;
    private File dumpFile;
    private AnalysisStatus dumpState;
    private File backupFile;
    private RecordReader recordReader;
    private volatile DominatorFile dominatorTree;
    private int selectedSetId;
    private String memoryWarning;
    private RetainedSizeStore retainedSizes;
    private ProgressReporter progressState;
    protected AgentConnection progressReporter;
    protected boolean failed;
    private boolean duplicateFields;

    protected abstract boolean runScan() throws IOException;

    protected abstract PendingItem createItemFactory();

    public abstract void scan(ScanMode mode, Visitor visitor, RecordVisitor recordVisitor) throws IOException;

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

    protected void initialize(int flags, final File analysisCacheDir) throws IOException {
        createTempSetFile();
        objectCache = new ObjectCache(this);
        // single bits of the analysis flags
        recordsFlag = (flags & 0x80) > 0;
        sortFlag = (flags & 0x100) > 0;
        pooling = (flags & 0x20) > 0;
        retainedEnabled = (flags & 0x40) > 0;
        // An existing, up-to-date ".analysis" directory is loaded instead of rebuilt. Otherwise
        // the validator status is kept to report why.
        if (analysisCacheDir != null) {
            analysisDir = new File(analysisCacheDir.getAbsolutePath() + ".analysis");
            CacheValidator validator = new CacheValidator(this.heapFile, this.dumpTime, getTimestamp(), config);
            if (validator.isUpToDate(analysisDir)) {
                dumpFile = analysisDir;
            } else {
                dumpState = validator.getStatus();
            }
        }
        if (progressReporter != null) {
            progressReporter.setHeapDumpFile(dumpFile);
        }
        final boolean noDumpFile = dumpFile == null;
        if (noDumpFile) {
            // Without keepTemp nothing is written to disk and all work files become temporary.
            if (!keepTemp) {
                analysisDir = null;
            } else {
                File tempFile = null;
                if (analysisDir == null) {
                    // The temp file only reserves a unique name. The actual directory is
                    // "<name>.dir", and the file is removed on exit.
                    tempFile = File.createTempFile("jpa", ".analysis", FileContentReader.getTempDirectory());
                    analysisDir = new File(tempFile.getAbsolutePath() + ".dir");
                    tempAnalysis = true;
                } else if (analysisDir.exists()) {
                    deleteOldAnalysis(analysisDir);
                }
                if (analysisDir != null) {
                    analysisDir.mkdirs();
                    // If the directory cannot be used, the analysis falls back to temporary files
                    // and is not stored.
                    if (!analysisDir.isDirectory() || !analysisDir.canWrite()) {
                        analysisDir = null;
                    }
                }
                if (tempFile != null) {
                    tempFile.deleteOnExit();
                }
            }
        }
        heapFile = resolveFile(this.heapFile, noDumpFile);
        this.progressState =
                new ProgressReporter(this, diskBased, new Callable<Object>() {
                    @Override
                    public Object call() throws CoreException, IOException {
                        if (noDumpFile) {
                            if (build()) {
                                // The analysis is written only when a cache location was given and
                                // the directory is usable. Otherwise the stage simply finishes.
                                if (analysisDir != null && analysisCacheDir != null) {
                                    progressState.enterStage(ProgressReporter.Stage.STORING);
                                    getFile();
                                } else {
                                    progressState.finishStage();
                                }
                            }
                        } else {
                            loadAnalysis();
                        }
                        return null;
                    }
                });
        new Thread(new Runnable() {
            @Override
            public void run() {
                progressState.run();
                Throwable t = progressState.getError();
                if (t != null) {
                    ProgressReporter.Stage stage = progressState.getStage();
                    // Errors during the BLOCKING stage are rethrown by initialize below, so they
                    // are reported only when they occur in a later stage.
                    if (stage != ProgressReporter.Stage.BLOCKING) {
                        if (progressReporter != null) {
                            progressReporter.reportError(t, stage.getLabel());
                        } else {
                            System.err.println("background exception in " + stage.getLabel());
                            t.printStackTrace();
                        }
                    }
                }
            }
        }, "dump_calculator").start();
        try {
            // The caller blocks only until the BLOCKING stage. Later stages such as the dominator
            // tree keep running on the background thread.
            progressState.awaitStage(ProgressReporter.Stage.BLOCKING);
            Throwable t = progressState.getError();
            if (t != null && progressState.getStage() == ProgressReporter.Stage.BLOCKING) {
                throw t;
            }
        } catch (Throwable t) {
            // The original exception type is rethrown so that callers can tell I/O errors from
            // interrupts. Anything else is wrapped.
            failed = true;
            cleanupAnalysis(dumpFile);
            if (t instanceof CoreException) {
                throw (CoreException) t;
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

    private void createTempSetFile() throws IOException {
        tempSetsFile = IntFileStore.create(File.createTempFile("jset", ".dat", FileContentReader.getTempDirectory()), SET_POOL_BLOCK, false).setDeleteOnClose(true);
    }

    protected long getTimestamp() {
        return timestamp;
    }

    protected File resolveFile(File heapFile, boolean isNewAnalysis) throws IOException {
        return heapFile;
    }

    public ClassData getClassObject() {
        return classObject;
    }

    public AgentConnection getProgressReporter() {
        return progressReporter;
    }

    public ClassData getClassForKind(HeapValueType kind) {
        return classesByKind.get(kind);
    }

    /*
     * Frees resources after the analysis could not be built or loaded. A newly built
     * analysis directory is deleted as well.
     */
    private void cleanupAnalysis(File dumpFile) {
        // A newly built analysis (dumpFile null) is disposed and its directory deleted. A loaded
        // cache directory is left in place and only its resources are released.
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


    public void relocate(File newLocation) throws IOException {
        // Waits until storing is done so that the directory is complete before it is copied.
        awaitStage(ProgressReporter.Stage.STORING);
        File oldLocation = originalFile;
        originalFile = newLocation;
        if (analysisDir == null) {
            return;
        }
        // With no previous location, the analysis is written fresh next to the new location.
        // Otherwise the existing cache directory is copied over, unless both paths are the same
        // file.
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

    private boolean deleteOldAnalysis(File cacheLocation) {
        if (cacheLocation.isFile()) {
            return cacheLocation.delete();
        }

        if (cacheLocation.isDirectory()) {
            // check.dat marks a directory written by this class, which can be deleted. Any other
            // directory is renamed to ".bak", ".bak1", ".bak2" and so on, never deleted.
            if (new File(cacheLocation, "check.dat").isFile()) {
                return IoUtils.deleteRecursively(cacheLocation, false);
            }

            int counter = 0;
            String newName = cacheLocation.getAbsolutePath() + ".bak";
            backupFile = new File(newName);
            while (backupFile.exists()) {
                backupFile = new File(newName + ++counter);
            }

            // If the rename fails, storing is disabled by clearing analysisDir.
            if (!cacheLocation.renameTo(backupFile)) {
                analysisDir = null;
                backupFile = null;
                return false;
            }
        }
        return true;
    }

    protected void onAnalysisLoaded() throws IOException {
    }

    protected final boolean build() throws IOException {
        heapIndex = AbstractDataReader.open(heapFile, dumpTime, timestamp, this);
        for (ClassData classData : getClassList().values()) {
            classData.setIdSize(getDumpIdSize());
        }
        if (analysisDir != null) {
            instanceFile = IntFileStore.create(new File(analysisDir, "instances.dat"), INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT);
            setsFile = IntFileStore.create(new File(analysisDir, "sets.dat"), SET_POOL_BLOCK, false);
        } else {
            instanceFile = IntFileStore.create(File.createTempFile("jins", ".dat", FileContentReader.getTempDirectory()), INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT).setDeleteOnClose(true);
            setsFile = IntFileStore.create(File.createTempFile("jbset", ".dat", FileContentReader.getTempDirectory()), SET_POOL_BLOCK, false).setDeleteOnClose(true);
        }
        instanceCache = new InstanceCache(CACHE_CAPACITY, instanceFile);
        if (!runScan()) {
            return false;
        }
        // Only two-pass readers keep the address index, backed by a file in the analysis
        // directory. Otherwise it is closed and lookupAddressIndex returns -1.
        if (this.isTwoPass()) {
            addressIndex = addressIndex.openFile(analysisDir);
        } else {
            addressIndex.close();
            addressIndex = null;
        }
        // With an empty dump, no sets, roots or retained sizes are computed, but the analysis
        // still counts as saved.
        if (itemStore.size() > 0) {
            if (isPooling()) {
                rebuildIndex();
            } else {
                closeWorkFiles();
            }
            objectCache.markRoots();
            setIndex.sort();
            onAnalysisLoaded();
            if (shouldComputeRetained()) {
                // The calculator is created before retainedCalc is closed. The finally block
                // closes it even when computing fails.
                try (DominatorCalculator calculator = new DominatorCalculator(this, retainedCalc)) {
                    if (retainedCalc != null) {
                        retainedCalc.close();
                        retainedCalc = null;
                    }
                    dominatorTree = calculator.compute(progressState);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (CoreException e) {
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

    public void setRetainedSizes(RetainedSizeStore retainedSizes) {
        this.retainedSizes = retainedSizes;
    }

    protected void rebuildIndex() throws IOException {
        this.setLastGroup(0);
        BitSet liveSet = new BitSet(itemStore.size());
        // Set 0 is replaced by the reachable items. liveSet marks them so that setIndex can drop
        // the rest.
        idSets.set(0, objectCache.retainReachable(liveSet, setsFile));
        try {
            this.tempSetsFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Temporary sets written so far are discarded with the old file, and a fresh file is
        // created.
        createTempSetFile();
        closeWorkFiles();
        setIndex.applySet(liveSet);
    }

    private void closeWorkFiles() throws IOException {
        instanceFile.finish();
        setsFile.finish();
    }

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

    protected void loadAnalysis() throws IOException {
        // main analysis data
        try (VersionedDataInput is = new VersionedDataInput(new BufferedInputStream(new FileInputStream(new File(analysisDir, "main.dat"))))) {
            this.setIdSize(is.readInt());
            // The pointer size must be set before anything pointer-sized is read. Every read below
            // must follow the exact order and types written in getFile.
            is.setPointerSize(dumpIdSize);
            this.itemStore.readFrom(is);
            this.reachableOnly = is.readBoolean();
            this.hideSystemClasses = is.readBoolean();
            this.usesIds = is.readBoolean();
            this.pooling = is.readBoolean();
            this.retainedEnabled = is.readBoolean();
            this.truncated = is.readBoolean();
            this.mode_index = is.readInt();
            this.idSize = is.readInt();
            this.lastGroup = is.readInt();
            this.duplicateFields = is.readBoolean();
            for (ClassData classData : progressReporter.getClassRegistry().getClasses().values()) {
                classData.setIdSize(this.dumpIdSize);
            }
            setsFile = IntFileStore.open(new File(analysisDir, "sets.dat"));
            instanceFile = IntFileStore.open(new File(analysisDir, "instances.dat"));
            instanceCache = new InstanceCache(CACHE_CAPACITY, instanceFile);
            rootSet = ObjectIdSet.read(is, this, setsFile);

            idSets.add(ObjectIdSet.read(is, this, setsFile));

            initIndices();
            int classCount = is.readInt();
            LongObjectMap<ClassData> classList = progressReporter.getClassRegistry().getClasses();
            for (int i = 0; i < classCount; i++) {
                ClassData data = classList.get(toLocalAddress(is.readLong()));
                if (data == null) {
                    ClassData.skipData(is);
                } else {
                    data.readFrom(is, this, instanceCache);
                }
                // A class index follows each class only when pooledItemIndex exists, i.e. when the
                // dump id size is not 4. This mirrors the classIndexMap check in getFile. Index 0
                // means the class never received one.
                if (pooledItemIndex != null) {
                    int classIndex = is.readInt();
                    if (classIndex != 0) {
                        pooledItemIndex.put(classIndex, data);
                        classIndexMap.put(data, classIndex);
                    }
                }
            }

            int addressCount = is.readInt();
            for (int i = 0; i < addressCount; i++) {
                int id = is.readInt();
                long address = is.readPointer();
                idAddresses.put(id, address);
                addressIds.put(address, id);
            }
            int pendingCount = is.readInt();
            for (int i = 0; i < pendingCount; i++) {
                pendingItems.add(createItemFactory().readFrom(is, this));
            }
            int dumpCount = is.readInt();
            for (int i = 0; i < dumpCount; i++) {
                ClassData classData = classList.get(this.toLocalAddress(is.readLong()));
                ClassDump dump = new ClassDump(this.getClassList(), this, is, this.getIdSize());
                itemsByClass.put(classData, dump);
            }
        }
        initClassMap();
        flushProgress();

        try (VersionedDataInput is = new VersionedDataInput(new BufferedInputStream(new FileInputStream(new File(analysisDir, "initial.dat"))))) {
            while (is.readBoolean()) {
                int classIndex = is.readInt();
                long instanceCount = is.readLong();
                long shallowMemory = is.readLong();
                ClassData classData = getClassByIndex(classIndex);
                if (classData != null) {
                    classData.getStats().setInstanceCount(instanceCount);
                    classData.getStats().setShallowSize(shallowMemory);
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
            retainedSizes = DominatorCalculator.createRetainedSizes(getItemCount());
            retainedSizes.load(retainedFile);
        }
        flushProgress();
        heapIndex = AbstractDataReader.open(heapFile, dumpTime, timestamp, this);
        heapIndex.setPointerSize(dumpIdSize);
        for (ClassDump dump : itemsByClass.values()) {
            dump.setReader(heapIndex);
        }
    }

    @Override
    public File getFile() throws IOException {
        progressState.reportProgress(ProgressStage.STORING_ANALYSIS, -1);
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
            // Only a marker is stored, not the group id: -1 if a later group was selected, else 0.
            // After loading, -1 never equals a set id, so the next classes request recomputes the
            // per-class stats. 0 keeps the stats read from initial.dat for set 0.
            os.writeInt(lastGroup > 0 ? -1 : 0);
            os.writeBoolean(duplicateFields);
            flushProgress();

            rootSet.writeTo(os);
            flushProgress();
            idSets.get(0).writeTo(os);
            flushProgress();

            Collection<ClassData> data = progressReporter.getClassRegistry().getClasses().values();
            os.writeInt(data.size());
            for (ClassData classData : data) {
                os.writeLong(toGlobalAddress(classData.getId()));
                classData.writeTo(os, this);
                // Written only when ids are not 4 bytes wide. loadAnalysis reads this int under
                // the same condition, so both sides must stay in step.
                if (classIndexMap != null) {
                    Integer classIndex = classIndexMap.get(classData);
                    os.writeInt(classIndex == null ? 0 : classIndex.intValue());
                }
            }
            flushProgress();

            os.writeInt(idAddresses.size());
            IntLongCursor cursor = idAddresses.cursor();
            while (cursor.hasNext()) {
                cursor.advance();
                os.writeInt(cursor.key());
                os.writePointer(cursor.value());
            }
            flushProgress();

            os.writeInt(pendingItems.size());
            for (PendingItem item : pendingItems) {
                item.writeTo(os, this);
            }
            flushProgress();

            os.writeInt(itemsByClass.size());
            for (Map.Entry<ClassData, ClassDump> e : itemsByClass.entrySet()) {
                os.writeLong(toGlobalAddress(e.getKey().getId()));
                e.getValue().writeTo(this, os);
            }
            // os is cleared after closing so that the catch block does not close it a second time.
            os.close();
            os = null;
            flushProgress();

            sizeMap.save();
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
            // The check file is written last, after all other data. deleteOldAnalysis and the
            // validator treat a directory with it as a complete analysis.
            new CacheValidator(this.getHeapFile(), dumpTime, this.getTimestamp(), config).writeCheckFile(analysisDir);
            copyAnalysisToOriginal();
            flushProgress();
            return analysisDir;
        } catch (CoreException e) {
            if (os != null) {
                os.close();
            }
            throw e;
        }
    }

    protected File getHeapFile() {
        return heapFile;
    }

    private void copyAnalysisToOriginal() throws IOException {
        boolean deleteFailed = false;
        if (originalFile != null) {
            File sibling = new File(originalFile.getAbsolutePath() + ".analysis");
            if (sibling.exists()) {
                deleteFailed = !deleteOldAnalysis(sibling);
            }
            // The copy goes to "<original>.analysis" only if an old sibling could be removed or
            // backed up.
            if (!deleteFailed && (sibling.mkdir() || sibling.isDirectory())) {
                IoUtils.copyDirectory(analysisDir, sibling, true);
            }
        }
    }

    @Override
    public void dispose() throws IOException {
        awaitStage(ProgressReporter.Stage.STORING);
        this.itemStore.release();
        // If the analysis was never stored, any copy at the original location is deleted so that
        // no stale cache remains.
        if ((analysisDir == null || !saved) && originalFile != null) {
            AnalysisFiles.deleteAnalysis(originalFile);
        }
        releaseResources();
        // Only self-created temp directories are removed. A user cache directory is kept.
        if (analysisDir != null && tempAnalysis) {
            IoUtils.deleteRecursively(analysisDir, true);
        }
    }

    public void releaseResources() {
        if (addressIndex != null) {
            addressIndex.close();
        }
        if (sizeMap != null) {
            sizeMap.close();
        }
        if (setIndex != null) {
            setIndex.close();
        }
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            dominator.close();
        }
        if (retainedSizes != null) {
            retainedSizes.close();
        }
        for (ClassData classData : this.getClassList().values()) {
            classData.close();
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


    public List<PendingItem> getPendingItems() {
        return pendingItems;
    }


    public int lookupAddressIndex(Long address) throws IOException {
        if (address != null && addressIndex != null) {
            return addressIndex.get(address.longValue());
        }
        return -1;
    }


    public NameMapper getConfig() {
        return config;
    }


    public int getMaxId() {
        return sizeMap.getMaxId();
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


    public void addPendingItem(PendingItem item) throws IOException {
        pendingItems.add(item);
        // The item is registered as a root under ROOT_MARKER and as weak (false).
        setIndex.addItem(ROOT_MARKER, (int) item.getObjectId(), false);
    }


    public int getIdSize() {
        return idSize;
    }


    public boolean hasRetained() {
        return retainedSizes != null;
    }


    protected void scanHeapDump() throws IOException {
        final long duration = getDumpDuration();
        this.scan(ScanMode.TYPE_ONLY, new Visitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                // The first scan reports progress 0–50 and the second 50–100. For example,
                // position 400 with a duration of 1000 reports 20 here and 70 in the second pass.
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, heapIndex.getPosition() * 50L / duration);
                itemStore.add(item);
            }

            @Override
            public void visitAddress(long addr) throws IOException {
            }

            @Override
            public void visitPendingItem(PendingItem item) {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, heapIndex.getPosition() * 50L / duration);
            }
        }, null);

        // Lookups are sized from the item count of the first pass, so they must be created between
        // the two scans.
        initLookups();

        this.scan(ScanMode.TYPE_AND_ID, new Visitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, 50L + heapIndex.getPosition() * 50L / duration);
                // The second pass assigns each item its index and records address -> index.
                // Reference resolution in computeReferences depends on this mapping.
                addressIndex.put(item.getAddress(), itemStore.nextIndex(item));
            }

            @Override
            public void visitAddress(long addr) throws IOException {
            }

            @Override
            public void visitPendingItem(PendingItem item) {
                reportProgress(ProgressStage.SCANNING_HEAP_DUMP, 50L + heapIndex.getPosition() * 50L / duration);
            }
        }, null);
        itemStore.seal();
    }

    protected boolean isSkipInstances() {
        return false;
    }

    protected void computeReferences(final boolean countStrong, final boolean rebuild) throws IOException {
        final ObjectIdSet newRefs = createPageWith(false, isPooling() ? tempSetsFile : setsFile);
        final IntSet shown = new BitIntSet();
        this.scan(ScanMode.FULL, new Visitor() {
            long objects = 0L;
            int all = itemStore.size();

            @Override
            public void visitItem(HeapItem item) throws IOException {
                // The counter must have been fed this exact item through writeValue before the
                // visitor sees it. Otherwise the stored reference data would belong to another
                // item.
                if (counter.currentItem != item) {
                    throw new RuntimeException("reference count not set for " + item + ", " + counter.referenceCount);
                }
                objects++;
                reportProgress(ProgressStage.INITIALIZING_HEAP_DUMP, objects * 100L / all);
                int idx = counter.finishItem();
                if (idx == -1) {
                    throw new RuntimeException("spv was not called for " + item.getClassData() + ", " + item.getType());
                }
                if (retainedCalc != null) {
                    // The item size is scaled down by ID_SIZE, which is log2(4) = 2.
                    retainedCalc.put((long) idx, Bits.scaleDown(item.getSize(), ID_SIZE));
                }
                // During a rebuild, only items accepted by addReference enter the new page.
                // Otherwise every item is added.
                if (addReference(item, idx, true, countStrong) || !rebuild) {
                    newRefs.add(item, idx);
                }
                markAsShown(item, idx, !isSkipInstances());
            }

            @Override
            public void visitAddress(long addr) throws IOException {
                counter.referenceCount = addr;
            }

            @Override
            public void visitPendingItem(PendingItem item) throws IOException {
                // Roots whose address is not in the dump (-1) are dropped.
                int idx = addressIndex.get(item.getObjectId());
                if (idx != -1) {
                    item.setObjectId(idx);
                    pendingItems.add(item);
                    // The shown set makes each root index go into the ROOT_MARKER entry once, even
                    // when several roots point at the same object.
                    if (shown.add(idx)) {
                        setIndex.addItem(ROOT_MARKER, idx, false);
                    }
                }
            }
        }, counter);
        counter = null;
        duplicateFields = detectDuplicateFields();
        itemStore.finishCounting();
    }


    private boolean detectDuplicateFields() {
        try {
            Set<String> names = new HashSet<String>();
            for (ClassData cls : itemsByClass.keySet()) {
                names.clear();
                if (cls.getInstanceFields() != null) {
                    for (FieldInfo field : cls.getInstanceFields()) {
                        if (!names.add(field.getName())) {
                            return true;
                        }
                    }
                }
                names.clear();
                if (cls.getStaticFields() != null) {
                    for (FieldInfo field : cls.getStaticFields()) {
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
        // A result of 0 means the address is unknown. Ids start at 1 and 0 is reserved for the
        // null address, so 0 is never a real id here.
        int id = addressIds.get(address);
        if (id == 0) {
            if (create) {
                // Newly seen addresses get the next id in both directions of the mapping.
                id = nextId++;
                addressIds.put(address, id);
                idAddresses.put(id, address);
            } else {
                // With create false, unknown addresses yield -1, which fillSelected filters out
                // with "owner >= 0".
                id = -1;
            }
        }
        return id;
    }

    protected class ReferenceCounter extends RecordVisitor {
        private int currentIndex = -1;
        public long referenceCount;
        public HeapItem currentItem;
        private IndexWriter currentHolder;

        @Override
        public void writeEntry(HeapItem item, long address, boolean strong, int fieldIndex) throws IOException {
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

        @Override
        public void writeValue(HeapItem item, int addr) throws IOException {
            currentItem = item;
            currentIndex = itemStore.nextIndex(item);
            // The index is taken from the item store, and its writer receives the reference count
            // recorded by visitAddress.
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


    public HeapItem getObjectAt(int id, RecordVisitor visitor) throws IOException {
        // Negative ids such as ROOT_MARKER and UNKNOWN_ID have no object and return null.
        if (id < 0) {
            return null;
        }
        OutgoingStore outgoing = itemStore.storeAt(id);
        if (outgoing == null) {
            return null;
        }
        long addr = outgoing.getAddress(id);
        heapIndex.seek(addr);
        return scanObjectsInternal(ScanMode.FULL, visitor, false);
    }


    protected final HeapItem scanObjects(ScanMode mode, RecordVisitor visitor) throws IOException {
        return scanObjectsInternal(mode, visitor, true);
    }

    private HeapItem scanObjectsInternal(ScanMode mode, RecordVisitor visitor, boolean skip) throws IOException {
        long currentPosition = heapIndex.getPosition();
        try {
            return recordReader.readNext(this, getClassList(), mode, visitor, skip);
        } catch (IOException e) {
            System.err.println("IOException at " + currentPosition);
            throw e;
        } catch (RuntimeException e) {
            System.err.println("RuntimeException at " + currentPosition);
            throw e;
        }
    }


    public ClassData resolveRefClass(RecordInfo refInfo) throws IOException {
        ClassData cd = refInfo.getClassData();
        if (cd == null) {
            cd = classesByKind.get(refInfo.getType());
        }
        // Class records are always counted under the CONCRETE_CLASS entry, even when refInfo names
        // a class.
        if (refInfo.getType() == HeapValueType.CONCRETE_CLASS) {
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        }
        // Instances of excluded classes are not counted and yield null.
        if (cd != null && (refInfo.getType() != HeapValueType.INSTANCE_OF_CLASS || !cd.isExcluded())) {
            cd.getStats().countInstance(refInfo.getSize());
            return cd;
        }
        return null;
    }

    public final boolean addReference(RecordInfo refInfo, int idx, boolean count, boolean strongOnly) throws IOException {
        ClassData cd = refInfo.getClassData();
        if (cd == null) {
            cd = classesByKind.get(refInfo.getType());
        }
        // A class record is stored as a clone bound to this session. From then on it is counted
        // under the class object type, not under its own class.
        if (refInfo instanceof ClassDump) {
            ClassDump dcopy = (ClassDump) ((ClassDump) refInfo).clone();
            dcopy.setSession(this);
            itemsByClass.put(cd, dcopy);
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        } else if (refInfo.getType() == HeapValueType.CONCRETE_CLASS) {
            cd = classesByKind.get(HeapValueType.CONCRETE_CLASS);
        }
        // In a truncated dump, items owned by mode_index are moved into rootSet. They are neither
        // counted nor added to the page.
        if (strongOnly && truncated && refInfo.getOwnerIndex() == mode_index) {
            rootSet.add(refInfo, idx);
            return false;
        }
        // Instances of excluded or unknown classes are dropped.
        if (refInfo.getType() == HeapValueType.INSTANCE_OF_CLASS && (cd == null || cd.isExcluded())) {
            return false;
        }
        if (count && cd != null) {
            cd.getStats().countInstance(refInfo.getSize());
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
        return addressTranslator.toLocal(addr);
    }

    public long getIdAddress(int id) {
        if (id == 0) {
            return 0L;
        }
        return idAddresses.get(id);
    }

    public long toGlobalAddress(long addr) {
        return addressTranslator.toGlobal(addr);
    }

    protected Collection<? extends ClassDump> getObjectValues() {
        return itemsByClass.values();
    }


    public final MapStore.Entry getSizeEntry(int id) throws IOException {
        return this.sizeMap.getEntry(id);
    }


    public File getAnalysisDir() {
        return analysisDir;
    }

    protected final void initLookups() throws IOException {
        itemStore.seal();
        addressIndex = AddressIndex.create(dumpIdSize, itemStore.size());
        initIndices();
        counter = new ReferenceCounter();
        if (shouldComputeRetained()) {
            try {
                // The store holds ids from 0 to getMaxId() inclusive, hence the +1. If it does not
                // fit in memory, retained sizes are skipped.
                retainedCalc = new NativeIntStore(getMaxId() + 1);
            } catch (OutOfMemoryError oome) {
                // retained sizes are not calculated if the store does not fit into memory
            }
        }
        if (!sizeMap.isInMemory()) {
            // Reads the JVM data model property to choose between the two warning texts.
            if (!System.getProperty("sun.arch.data.model").equals("64")) {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. Using a 64-bit JVM for the ZendeNo UI would make all operations faster.";
            } else {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. All operations will be slow.";
            }
        }
    }


    private void initIndices() throws IOException {
        setIndex = new ObjectIndex(this);
        cumulativeRefs = new ReferenceCollector(this);
        chronoData = new ChronoQuery(this);
        heapNodes = createHeapNodes();
        outgoingRefs = new ObjectGraph(this);
        this.itemStore.initFiles(analysisDir, dumpIdSize, this);
        File mapFile = null;
        if (analysisDir != null) {
            mapFile = new File(analysisDir, "map.dat");
        }
        sizeMap = new MapStore(itemStore.size(), mapFile);
        if (rootSet == null) {
            rootSet = ObjectIdSet.create(-1, false, this, setsFile);
        }
    }


    protected InspectionRunner createHeapNodes() {
        return new InspectionRunner(this);
    }


    protected final void setIdSize(int idSize) {
        this.dumpIdSize = idSize;
        if (heapIndex != null) {
            heapIndex.setPointerSize(idSize);
        }
        // With 4-byte ids, the class id itself serves as the class index. For other sizes, small
        // indexes are handed out through the maps.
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


    public int getClassIndex(ClassData cd) {
        if (classIndexMap == null) {
            // Without the maps, the class id is cast to int and used directly as the index.
            return (int) cd.getId();
        }
        Integer result = classIndexMap.get(cd);
        if (result == null) {
            // Indexes are handed out from 1 on, so 0 can mean "none" in main.dat.
            result = nextClassIndex++;
            classIndexMap.put(cd, result);
            pooledItemIndex.put(result.intValue(), cd);
        }
        return result;
    }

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

    public LongObjectMap<ClassDump> getAddressCache() {
        if (addressCache == null) {
            addressCache = new LongObjectHashMap<ClassDump>();
            for (ClassDump cd : getObjectValues()) {
                if (cd != null && cd.getIndex() != 0L) {
                    addressCache.put(cd.getIndex(), cd);
                }
            }
        }
        return addressCache;
    }

    public LongObjectMap<ClassDump> getClassCache() {
        if (classCache == null) {
            classCache = new LongObjectHashMap<ClassDump>();
            for (ClassDump cd : getObjectValues()) {
                if (cd != null && cd.getClassData() != null) {
                    classCache.put(cd.getClassData().getId(), cd);
                }
            }
        }
        return classCache;
    }

    public MapStore getSizeMap() {
        return sizeMap;
    }

    public ObjectIdSet getPage(int id) {
        return idSets.get(id);
    }

    public ObjectIdSet createPage(boolean setClasses) {
        return createPageWith(setClasses, tempSetsFile);
    }

    public ObjectIdSet createPageWith(boolean setClasses,
                                      IntFileStore file) {
        // Creating the first page resets all per-class stats.
        if (idSets.size() == 0) {
            setLastGroup(0);
        }
        // The page id equals its position in idSets. getPage relies on this.
        ObjectIdSet result = ObjectIdSet.create(idSets.size(), setClasses, this, file);
        idSets.add(result);
        return result;
    }


    public ObjectIdSet replacePage(ObjectIdSet old, boolean setClasses) {
        ObjectIdSet result = ObjectIdSet.create(old.getId(), setClasses, this, tempSetsFile);
        // The replacement keeps the old id and takes over the same slot in idSets.
        idSets.set(result.getId(), result);
        return result;
    }

    private HeapItemResponse getItemResult(int id) throws IOException {
        HeapItem item = loadItem(id);
        return new HeapItemResponse(item);
    }


    protected void onItemLoaded(HeapItem result) {
    }

    public HeapItem getObjectAtIndex(int id, boolean fullLoad) throws IOException {
        OutgoingStore store = itemStore.storeAt(id);
        if (store != null) {
            return toObject(store.get(id, true), fullLoad);
        }
        return null;
    }


    public HeapItem toObject(HeapEntry entry, boolean fullLoad) throws IOException {
        HeapItem result;
        if (entry.getType() == HeapValueType.CONCRETE_CLASS) {
            result = (HeapItem) getObjectMap().get(entry.getClassData());
        } else if (entry.getType() == HeapValueType.INSTANCE_OF_CLASS) {
            result = new InstanceItem(getClassList(), entry);
        } else {
            result = new ArrayItem(getClassList(), entry, usesIds);
        }
        result.setReader(heapIndex);
        if (fullLoad) {
            result.setRetainedSize(getRetainedSizeOf((int) entry.getIndex()));
        }
        return result;
    }


    public long getRetainedSizeOf(int id) throws IOException {
        if (id >= 0 && this.retainedSizes != null) {
            return retainedSizes.get(id);
        }
        return 0L;
    }


    public HeapItem loadItem(int id) throws IOException {
        HeapEntry entry = getItemData(id);
        if (entry == null) {
            return null;
        }
        HeapItem item;
        if (entry.getType() == HeapValueType.CONCRETE_CLASS) {
            item = toObject(entry, false);
        } else if (entry.getType() == HeapValueType.OBJECT_ARRAY) {
            item = new ArrayItem(getClassList(), entry, this);
        } else if (entry.getType() == HeapValueType.INSTANCE_OF_CLASS) {
            HeapItem orig = null;
            if (usesIds) {
                orig = getObjectAt(id, null);
            }
            item = new InstanceItem(getClassList(), entry, this, orig);
        } else if (usesIds) {
            // For other types, the fully read item is cloned before its index is set, so the
            // object returned by getObjectAt is not modified.
            HeapItem copy = (HeapItem) getObjectAt(id, null).clone();
            copy.setIndex(id);
            item = copy;
        } else {
            item = new ArrayItem(getClassList(), entry, false);
        }
        item.setReader(heapIndex);
        item.setRetainedSize(getRetainedSizeOf(id));
        if (!usesIds) {
            onItemLoaded(item);
        }
        return item;
    }

    private ReferencesResponse createOutgoingReferences(ReferencesRequest request) throws IOException {
        final BoundedList<ReferenceRecord> result = new BoundedList<ReferenceRecord>(request.getStart(), request.getLimit());
        try {
            final IntSet selected;
            if (request.getSelectedIds() == null) {
                selected = null;
            } else {
                selected = new BitIntSet();
                for (Long id : request.getSelectedIds()) {
                    selected.add(id.intValue());
                }
            }
            this.visitOutgoing((int) request.getObjectId(), new ReferenceVisitor() {
                private HeapItem item;

                @Override
                public boolean visitEntry(HeapEntry entry) throws IOException {
                    if (entry.getType() == HeapValueType.CONCRETE_CLASS) {
                        collectFields(result, getObjectMap().get(entry.getClassData()), selected);
                        // Class records are expanded from their static fields, constants,
                        // interfaces, loader and superclass. Their generic references are skipped
                        // by returning false.
                        return false;
                    }
                    item = toObject(entry, false);
                    return true;
                }

                @Override
                public boolean visitReference(int id, int index, boolean strong) throws IOException {
                    if (isSelected(id, selected)) {
                        AnnotatedReference ref = new AnnotatedReference(item, getFieldKind(item), index);
                        ref.setTarget(getObjectAtIndex(id, false));
                        result.add(ref);
                    }
                    return true;
                }
            });
        } catch (BoundedList.LimitExceededException e) {
            return new ReferencesResponse(result, true, true);
        }
        return new ReferencesResponse(result, true, false);
    }

    private ReferencesResponse createIncomingReferences(ReferencesRequest request) throws IOException {
        BoundedCollection<ReferenceRecord> result = new BoundedCollection<ReferenceRecord>(request.getStart(), request.getLimit());
        try {
            try {
                IntIterator itr = getIterator((int) request.getObjectId(), true, false);
                while (itr.hasNext()) {
                    int reference = itr.next();
                    if (reference == ROOT_MARKER) {
                        collectRoots((int) request.getObjectId(), result);
                        continue;
                    }
                    collectReferences(result, reference, (int) request.getObjectId());
                }
            } finally {
                if (request.isIncludeGraph()) {
                    outgoingRefs.closeAll(result, false);
                }
            }
        } catch (BoundedCollection.LimitExceededException ov) {
            return new ReferencesResponse(result, false, true);
        }
        return new ReferencesResponse(result, false, false);
    }

    public void collectReferences(final Collection<ReferenceRecord> result, int id, final int target) throws IOException {
        this.visitOutgoing(id, new ReferenceVisitor() {
            private HeapItem item;

            @Override
            public boolean visitEntry(HeapEntry entry) throws IOException {
                if (entry.getType() == HeapValueType.CONCRETE_CLASS) {
                    getObjectMap().get(entry.getClassData()).collectReferences(target, result);
                    return false;
                }
                item = toObject(entry, false);
                return true;
            }

            @Override
            public boolean visitReference(int refId, int index, boolean strong) throws IOException {
                if (refId == target) {
                    ReferenceRecord ref = new ReferenceRecord(getFieldKind(item), Long.valueOf(item.getObjectId()), Long.valueOf(0L), index, item);
                    result.add(ref);
                }
                return true;
            }
        });
    }


    private void collectFields(Collection<ReferenceRecord> result, ClassDump source, IntSet selected) throws IOException {
        List<FieldInfo> declaredFields = source.getClassData().getStaticFields();
        if (declaredFields == null) {
            // Without field metadata, every static value is treated as a possible reference.
            for (int fieldIndex = 0; fieldIndex < source.getStaticValues().size(); fieldIndex++) {
                int value = source.getStaticValues().get(fieldIndex).intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.STATIC_FIELD, fieldIndex);
                    ref.setTarget(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }
        } else {
            for (int fieldIndex = 0; fieldIndex < source.getStaticValues().size(); fieldIndex++) {
                if (declaredFields.get(fieldIndex).isObjectType()) {
                    int value = source.getStaticValues().get(fieldIndex).intValue();
                    if (isSelected(value, selected)) {
                        AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.STATIC_FIELD, fieldIndex);
                        ref.setTarget(getObjectAtIndex(value, false));
                        result.add(ref);
                    }
                }
            }
            for (int fieldIndex = 0; fieldIndex < source.getConstants().size(); fieldIndex++) {
                int value = source.getConstants().get(fieldIndex).getValue().intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.CONSTANT, fieldIndex);
                    ref.setTarget(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }

            for (int fieldIndex = 0; fieldIndex < source.getInterfaces().size(); fieldIndex++) {
                int value = source.getInterfaces().get(fieldIndex).getValue().intValue();
                if (isSelected(value, selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.INTERFACES, fieldIndex);
                    ref.setTarget(getObjectAtIndex(value, false));
                    result.add(ref);
                }
            }
            int value = source.getClassLoader().getValue().intValue();
            if (isSelected(value, selected)) {
                AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.CLASS_LOADER, 0);
                ref.setTarget(getObjectAtIndex(value, false));
                result.add(ref);
            }

            ClassData superClass = source.getClassData().getSuperclass();
            if (superClass != null) {
                ClassDump superClassDump = itemsByClass.get(superClass);
                if (superClassDump != null && isSelected((int) superClassDump.getIndex(), selected)) {
                    AnnotatedReference ref = new AnnotatedReference(source, ReferenceType.SUPERCLASS, 0);
                    ref.setTarget(getObjectAtIndex((int) superClassDump.getIndex(), false));
                    result.add(ref);
                }
            }
        }
    }

    private boolean isSelected(int id, IntSet selected) {
        // -1 marks an unresolved reference and is never selected. A null selection accepts every
        // other id.
        return id != -1 && (selected == null || selected.contains(id));
    }

    private ReferenceType getFieldKind(HeapItem item) {
        return item.getType() == HeapValueType.INSTANCE_OF_CLASS ? ReferenceType.INSTANCE_FIELD : ReferenceType.CLASS_ARRAY_CONTENT;
    }


    public void collectRoots(int id, Collection<ReferenceRecord> result) throws IOException {
        HeapItem item = null;
        for (PendingItem pend : pendingItems) {
            if (pend.getObjectId() == id) {
                if (item == null) {
                    item = getObjectAtIndex(id, false);
                }
                // A single object can be held by several roots, so each matching root adds a
                // record. The object is loaded only once.
                result.add(new ReferenceRecord(pend.getReferenceType(), Long.valueOf(pend.getThreadId()), Long.valueOf(pend.getFrameId()), 0, item));
            }
        }
    }

    public IntIterator getIterator(int id, boolean includeA, boolean includeB) throws IOException {
        return setIndex.iterate(id, includeA, includeB);
    }

    public int getCount(int id) {
        return setIndex.sizeOf(id);
    }


    @Override
    public final ProfilingData execute(CommandType command,
                                       SnapshotSerializable data) throws IOException {
        ensureClassObject();
        try {
            return dispatch(command, data);
        } catch (CoreException e) {
            throw e;
        } catch (Throwable thr) {
            Throwable t = thr;
            // Only one level of cause is unwrapped before building the error result.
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
            // Every set is released after each command, whether it succeeded or failed.
            for (ObjectIdSet s : idSets) {
                s.release();
            }
        }
    }


    protected ProfilingData errorResult(CommandType command,
                                        Throwable thr) {
        switch (command) {
            case HEAP_DUMP:
            case HEAP_DUMP_CREATE_DATASET:
                return new HeapDumpSetData(thr);
            case HEAP_DUMP_DATA_CLASSES:
                return new ClassesResponse(thr);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return new HeapItemResponse(thr);
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return new ReferencesResponse(thr, false);
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return new ReferencesResponse(thr, true);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return new HeapItemListResponse(thr);
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return new CumulatedOutgoingResponse(thr);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return new CumulatedIncomingResponse(thr);
            case HEAP_DUMP_PATH_TO_ROOT:
                return new PathToRootResponse(thr);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return new PathBetweenObjectsResponse(thr);
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return new DeepSizeResponse(thr);
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return new BiggestObjectsResponse(thr);
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new DominatedSuccessorsResponse(thr);
            case HEAP_DUMP_DATA_CHRONO:
                return new ChronoResponse(thr);
            default:
                return null;
        }
    }


    protected ProfilingData dispatch(CommandType command, SnapshotSerializable data) throws IOException {
        switch (command) {
            case HEAP_DUMP:
                if (idSets.size() == 0) {
                    return new HeapDumpSetData();
                }
                // Set 0 is the full set of the dump.
                return new HeapDumpSetData(this.idSets.get(0), dumpState, backupFile);
            case HEAP_DUMP_CREATE_DATASET:
                return createDataset((DataSetRequest) data);
            case HEAP_DUMP_DATA_CLASSES:
                return createClassesResult((ClassesRequest) data);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return getItemResult((int) ((ItemRequest) data).getObjectId());
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return createIncomingReferences((ReferencesRequest) data);
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return createOutgoingReferences((ReferencesRequest) data);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return createItemData((ItemListRequest) data, true);
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return createItemData((ItemListRequest) data, false);
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return cumulativeRefs.collectOutgoing((CumulatedOutgoingRequest) data);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return cumulativeRefs.collectIncoming((CumulatedIncomingRequest) data);
            case HEAP_DUMP_PATH_TO_ROOT:
                return ReferrerSearch.findReferrers(this, (PathToRootRequest) data);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return ShortestPathFinder.findShortestPath(this, (PathBetweenObjectsRequest) data);
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return createDeepSizeResult(((DataSetRequest) data).getSetId());
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return getBiggestObjects(((DataSetRequest) data).getSetId());
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return getDominatedSuccessors((int) ((ItemRequest) data).getObjectId());
            case HEAP_DUMP_DATA_CHRONO:
                return chronoData.createChronoData(((DataSetRequest) data).getSetId());
            default:
                return null;
        }
    }


    private IntList getSmallChildren(int id) throws IOException {
        IntList result = new IntArrayList();
        awaitStage(ProgressReporter.Stage.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            long localSize = getRetainedSizeOf(id);
            for (int cid : dominator.readChildren(id)) {
                // A child counts as small when its retained size is below the parent's size
                // divided by 200 (the default). For example, with a parent of 1,000,000 bytes,
                // children under 5,000 bytes are small.
                if (getRetainedSizeOf(cid) < localSize / BIGGEST_MIN_SIZE_DIVIDER) {
                    result.add(cid);
                }
            }
        }
        return result;
    }

    private DominatedSuccessorsResponse getDominatedSuccessors(int id) throws IOException {
        List<HeapItem> children = new ArrayList<>();
        long maxSize = 0L;
        long total = 0L;
        int others = 0;
        awaitStage(ProgressReporter.Stage.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            long localSize = getRetainedSizeOf(id);
            for (int cid : dominator.readChildren(id)) {
                long descendantSize = getRetainedSizeOf(cid);
                // Large children are returned individually. The small ones are only summarised as
                // count, total and maximum.
                if (descendantSize >= localSize / BIGGEST_MIN_SIZE_DIVIDER) {
                    children.add(getObjectAtIndex(cid, true));
                } else {
                    others++;
                    total += descendantSize;
                    maxSize = Math.max(descendantSize, maxSize);
                }
            }
        }
        return new DominatedSuccessorsResponse(children, maxSize, total, others);
    }

    private BiggestObjectsResponse getBiggestObjects(int id) throws IOException {
        ObjectIdSet curr = getPage(id);
        return new BiggestObjectsResponse(curr.getBiggestObjects(getPage(0).getShallowSize()));
    }

    private DeepSizeResponse createDeepSizeResult(int referenceSetId) throws IOException {
        ObjectIdSet set = getPage(referenceSetId);
        try {
            return new DeepSizeResponse(referenceSetId, set.computeDeepSize(), set.computeDeepSizeDetails());
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            return new DeepSizeResponse(referenceSetId, true);
        }
    }

    @Override
    public HeapDumpSetData getHeapDumpData() {
        ensureClassObject();
        return new HeapDumpSetData(getPage(0), dumpState, backupFile);
    }

    private HeapItemListResponse createItemData(ItemListRequest request, boolean initial) throws IOException {
        return getPage(request.getSetId()).getItems(initial, request.getSortOrder(), request.getStartIndex(), request.getMaxCount(), tempSetsFile);
    }


    public LongObjectMap<ClassData> getClassList() {
        return progressReporter == null ? null : progressReporter.getClassRegistry().getClasses();
    }


    public Map<Long, StoredObject> getStoredObjects() {
        return progressReporter == null ? null : progressReporter.getObjectStore().getObjects();
    }


    public Map<Long, StoredRecord> getStoredData() {
        return progressReporter == null ? null : progressReporter.getStoredRecords();
    }

    private ProfilingData createDataset(DataSetRequest request) throws IOException {
        ObjectIdSet set = null;
        if (request instanceof ClassSelectionRequest) {
            ClassSelectionRequest selection = (ClassSelectionRequest) request;
            set = collectSummaries(createPage(false), selection.getClassSummaries(), selection.getSetId(), selection.isIncludeRoots(), 0, 100);
        } else if (request instanceof ObjectSelectionRequest) {
            set = createObjectSet((ObjectSelectionRequest) request);
        } else if (request instanceof CumulatedReferencesSetRequest) {
            set = cumulativeRefs.collectRelations((CumulatedReferencesSetRequest) request);
        } else if (request instanceof ChronoSetRequest) {
            set = chronoData.createSet((ChronoSetRequest) request);
        } else if (request instanceof GraphSetRequest) {
            set = outgoingRefs.createSet((GraphSetRequest) request);
        } else if (request instanceof DominatorSetRequest) {
            set = createDominatorSet((DominatorSetRequest) request);
        } else if (request instanceof UniqueSetRequest) {
            set = createUniqueSet((UniqueSetRequest) request);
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

    private ObjectIdSet createUniqueSet(UniqueSetRequest request) throws IOException {
        ObjectIdSet set = getPage(request.getSetId());
        if (request.getClassSummaries() != null && request.getClassSummaries().size() > 0) {
            set = collectSummaries(ObjectIdSet.create(-1, true, this, tempSetsFile), request.getClassSummaries(), request.getSetId(), false, 0, 20);
        }
        if (set.isSelfContained()) {
            return set;
        }
        return objectCache.createUniqueSet(set.getIdStore(), set.getStore());
    }

    private ObjectIdSet createDominatorSet(DominatorSetRequest request) throws IOException {
        ObjectIdSet result = createPage(true);
        // This resets the per-class stats, which resolveRefClass then recounts for this set.
        setLastGroup(result.getId());
        awaitStage(ProgressReporter.Stage.DOMINATOR_TREE);
        DominatorFile dominator = dominatorTree;
        if (dominator != null) {
            IntList todo = new IntArrayList();
            for (Long id : request.getObjectIds()) {
                int refId = id.intValue();
                HeapEntry data = getItemData(refId);
                resolveRefClass(data);
                result.add(data, refId);
                todo.add(refId);
            }
            for (Long id : request.getDominatorIds()) {
                IntIterator iter = getSmallChildren(id.intValue()).iterator();
                while (iter.hasNext()) {
                    int child = iter.next();
                    HeapEntry data = getItemData(child);
                    resolveRefClass(data);
                    result.add(data, child);
                    todo.add(child);
                }
            }
            // The dominated subtree is walked depth-first with an explicit stack. Primitive arrays
            // are added but not expanded.
            while (!todo.isEmpty()) {
                for (int child : dominator.readChildren(todo.removeAt(todo.size() - 1))) {
                    RecordInfo childInfo = getItemData(child);
                    resolveRefClass(childInfo);
                    result.add(childInfo, child);
                    if (!childInfo.getType().isPrimitiveArray()) {
                        todo.add(child);
                    }
                }
            }
        }
        return result;
    }

    private ObjectIdSet createObjectSet(ObjectSelectionRequest request) throws IOException {
        ObjectIdSet result = createPage(false);
        if (request.getIdKind() == ObjectSelectionRequest.IdKind.CLASS_ID) {
            for (Long id : request.getIds()) {
                ClassDump dump = getClassCache().get(id.longValue());
                if (dump != null) {
                    result.add(dump, (int) dump.getIndex());
                }
            }
        } else {
            for (Long id : request.getIds()) {
                int refId = resolveIdOrTag(id, request.getIdKind() == ObjectSelectionRequest.IdKind.TAG);
                result.add(getItemData(refId), refId);
            }
        }
        for (Long id : request.getDominatorIds()) {
            IntIterator iter = getSmallChildren(id.intValue()).iterator();
            while (iter.hasNext()) {
                int child = iter.next();
                result.add(getItemData(child), child);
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


    public final void markAsShown(RecordInfo info,
                                  int offset,
                                  boolean add) {
        ClassData cd = info.getClassData();
        // With pooling, instances are registered only when add is false. Class records are never
        // registered.
        if ((!pooling || !add) && cd != null && info.getType() != HeapValueType.CONCRETE_CLASS) {
            cd.addInstance(offset, instanceCache);
        }
    }


    public ObjectIdSet collectSummaries(ObjectIdSet result,
                                        List<ClassSummary> classes,
                                        int setId,
                                        boolean all,
                                        int progressOffset,
                                        int progressRange) throws IOException {
        // The set is sized for a 0.75 load factor with a minimum of 16. For example, 30 ids give a
        // capacity of 41.
        LongSet classIds = new LongHashSet(Math.max((int) (classes.size() / 0.75F) + 1, 16));
        Set<HeapValueType> selectedTypes = new HashSet<HeapValueType>();
        boolean needsScan = false;
        int instanceTotal = 0;
        for (ClassSummary summary : classes) {
            for (Long id : summary.getClassIds()) {
                if (id != null && id.longValue() != 0L) {
                    classIds.add(id.longValue());
                    ClassData cls = getClassList().get(id.longValue());
                    if (cls != null) {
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
            selectedTypes.addAll(summary.getTypes());
        }
        ObjectIdSet source = getPage(setId);
        int total = source.getCount();
        long progress = 0L;
        // The fast path uses the per-class instance lists. It applies only when every class has
        // such a list and is not excluded, the source is set 0, and the truncation filter is not
        // needed.
        if (!needsScan && setId == 0 && (all || !truncated || mode_index != 0)) {
            LongIterator classIterator = classIds.iterator();
            while (classIterator.hasNext()) {
                ClassData classData = getClassList().get(classIterator.next());
                if (classData == null) {
                    continue;
                }
                // Read as (truncated && !all) || reachableOnly || class has root info. These cases
                // need each entry read, while the others are added from class data alone.
                if (truncated && !all || reachableOnly || classData.getRootInfo() != null) {
                    IntIterator iter = classData.getInstances().iterator();
                    while (iter.hasNext()) {
                        int id = iter.next();
                        HeapEntry entry = getItemData(id);
                        reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / instanceTotal);
                        if (truncated && !all) {
                            // In truncated mode without "all", items owned by mode_index are left
                            // out.
                            if (entry.getOwnerIndex() != mode_index) {
                                result.add(entry, id);
                            }
                            continue;
                        }
                        result.add(entry, id);
                    }
                    continue;
                }
                IntIterator iter = classData.getInstances().iterator();
                while (iter.hasNext()) {
                    int id = iter.next();
                    reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / instanceTotal);
                    result.addInstance(id, classData.getInstanceSize(), classData, 0, classData.getItemType());
                }
            }
        } else {
            if (all) {
                // With "all", the root set is scanned before the source set, and progress runs
                // across both.
                total += rootSet.getCount();
                progress = collectFromIterator(result, rootSet.ids(), progressOffset, progressRange, classIds, selectedTypes, total, progress);
            }
            collectFromIterator(result, source.ids(), progressOffset, progressRange, classIds, selectedTypes, total, progress);
        }
        return result;
    }

    protected long collectFromIterator(ObjectIdSet result, IntIterator itr, int progressOffset, int progressRange, LongSet classIds, Set<HeapValueType> selectedTypes, int total, long progress) throws IOException {
        while (itr.hasNext()) {
            int id = itr.next();
            RecordInfo entry = getItemData(id);
            ClassData cls = entry.getClassData();
            HeapValueType valueType = entry.getType();
            // Class records and items without a class are filtered by type only.
            if (selectedTypes.contains(valueType) && (valueType == HeapValueType.CONCRETE_CLASS || cls == null || classIds.contains(cls.getId()))) {
                result.add(entry, id);
            }
            reportProgress(ProgressStage.CREATING_DATA_SET, progressOffset + (++progress) * progressRange / total);
        }
        return progress;
    }

    private ClassesResponse createClassesResult(ClassesRequest request) throws IOException {
        ClassesResponse result = new ClassesResponse(request.isWithRetainedSizes());
        ObjectIdSet curr = getPage(request.getSetId());
        // A cached result is reused unless retained sizes are wanted and the cached result does
        // not have them.
        if (curr.getClassesResult() != null && (!request.isWithRetainedSizes() || curr.getClassesResult().hasRetainedSizes())) {
            return curr.getClassesResult();
        }
        if (request.isWithRetainedSizes()) {
            awaitStage(ProgressReporter.Stage.DOMINATOR_TREE);
        }
        if (request.isWithRetainedSizes() && curr.getClassesResult() != null && getDominatorTree() != null) {
            setLastGroup(request.getSetId());
            long instanceTotal = 0L;
            Map<String, UniqueSizeCalculator.ChildList> children = new HashMap<String, UniqueSizeCalculator.ChildList>();
            int childListIdx = 1;
            for (ClassSummary summary : curr.getClassesResult().getSummaries()) {
                if (!summary.isAggregate()) {
                    long classId = summary.getClassIds().iterator().next();
                    children.put(getClassList().get(classId).getName(),
                            UniqueSizeCalculator.newChildList(childListIdx++, (int) summary.getInstanceCount()));
                    instanceTotal += summary.getInstanceCount();
                }
            }
            long itemTotal = curr.getOtherItemCount() + curr.getInstanceItemCount();
            long progress = 0L;
            try (NativeIntStore store = new NativeIntStore(getItemCount())) {
                IntIterator currIds = curr.ids();
                while (currIds.hasNext()) {
                    int id = currIds.next();
                    OutgoingStore ref = itemStore.storeAt(id);
                    if (ref != null) {
                        ClassData cd = resolveRefClass(ref.get(id, false));
                        if (cd != null && !cd.isIgnoredForRetained()) {
                            UniqueSizeCalculator.ChildList list = children.get(cd.getName());
                            if (list != null) {
                                list.add(id);
                                // The store maps each item id to the index of its class list.
                                // UniqueSizeCalculator uses it to attribute retained memory.
                                store.put((long) id, list.getListIndex());
                            }
                        }
                    }
                    // Progress is reported every 300 items, covering 0–40 here and 40–100 during
                    // the size calculation.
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
                Map<String, ClassSummary> summaries = buildClassSummaries();
                for (Map.Entry<String, ClassSummary> oe : summaries.entrySet()) {
                    UniqueSizeCalculator.ChildList top = children.get(oe.getKey());
                    if (top == null) {
                        oe.getValue().setRetainedSize(oe.getValue().getShallowSize());
                        continue;
                    }
                    progress += oe.getValue().getInstanceCount();
                    // A class with a single instance uses that instance's retained size directly.
                    // Larger classes go through the calculator.
                    if (top.size() > 1) {
                        oe.getValue().setRetainedSize(new UniqueSizeCalculator(this, store, top).calculate(step));
                        continue;
                    }
                    oe.getValue().setRetainedSize(getRetainedSizeOf(top.get(0)));
                }
                result.getSummaries().addAll(summaries.values());
            }
        } else {
            // Stats are recomputed only when the set differs from the one counted last.
            if (request.getSetId() != lastGroup) {
                setLastGroup(request.getSetId());
                SingleTypeInfo single = curr.getSingleTypeInfo();
                // A set of one non-instance type, or of instances of a single class, takes its
                // totals directly from the set without scanning.
                if (curr.getInstanceItemCount() == 0 && single != null) {
                    ClassData cls = getClassList().get(single.getClassId());
                    if (cls == null) {
                        cls = classesByKind.get(single.getType());
                    }
                    if (cls != null) {
                        cls.getStats().setInstanceCount((long) curr.getOtherItemCount());
                        cls.getStats().setShallowSize(curr.getShallowSize());
                    }
                } else if (curr.getOtherItemCount() == 0 && curr.getSingleClassId() != 0L) {
                    ClassData cls = getClassList().get(curr.getSingleClassId());
                    if (cls != null) {
                        cls.getStats().setInstanceCount((long) curr.getInstanceItemCount());
                        cls.getStats().setShallowSize(curr.getShallowSize());
                    }
                } else {
                    IntIterator iter = curr.ids();
                    while (iter.hasNext()) {
                        int id = iter.next();
                        OutgoingStore refs = itemStore.storeAt(id);
                        if (refs != null) {
                            resolveRefClass(refs.get(id, false));
                        }
                    }
                }
            }
            result.getSummaries().addAll(buildClassSummaries().values());
        }
        curr.setClassesResult(result);
        return result;
    }

    private Map<String, ClassSummary> buildClassSummaries() {
        Map<String, ClassSummary> summaries = new HashMap<>();
        for (ClassData cd : getClassList().values()) {
            ClassSummary cs = cd.getStats();
            if (cs.getInstanceCount() > 0L) {
                ClassSummary copy = cs.copy();
                ClassSummary prevEntry = summaries.get(cd.getName());
                if (prevEntry != null) {
                    // Classes sharing a name, for example from different class loaders, are merged
                    // into one ClassGroup.
                    if (prevEntry instanceof ClassGroup) {
                        prevEntry.add(copy);
                    } else {
                        ClassGroup cg = new ClassGroup(cd.getName());
                        cg.add(prevEntry);
                        cg.add(copy);
                        summaries.put(cd.getName(), cg);
                    }
                } else {
                    summaries.put(cd.getName(), copy);
                }
            }
        }
        return summaries;
    }

    public void setLastGroup(int lastGroup) {
        for (ClassData cd : getClassList().values()) {
            cd.getStats().setInstanceCount(0L);
            cd.getStats().setShallowSize(0L);
        }
        this.lastGroup = lastGroup;
    }


    protected void ensureClassObject() {
        if (classObject == null) {
            LongObjectMap<ClassData> classMap = getClassList();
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
                    if (selection.includesClasses()) {
                        selection.getClasses().add(classObject);
                    }
                }
            }
        }
    }


    @Override
    public File getHeapFileLocation() {
        return heapFile;
    }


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
                // The set id is remembered for fillSelected, which runs once the agent has
                // answered the owner filter request.
                selectedSetId = ((DataSetRequest) data).getSetId();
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
                for (ExpressionRequest.Entry entry : ((ExpressionRequest) data).getEntries()) {
                    resolveSizes(entry.getItems());
                }
                return false;
            case HEAP_DUMP_STRING_SCRIPT:
                resolveSizes(((StringScriptRequest) data).getItems());
                return false;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            case HEAP_DUMP_DATA_ALLOCATIONS: {
                AllocationRequest allocationRequest = (AllocationRequest) data;
                allocationRequest.setSource(getPage(allocationRequest.getSetId()), this);
                break;
            }
            default:
                break;
        }
        return false;
    }

    private void resolveSizes(Collection<IdFlagPair> elements) {
        for (IdFlagPair element : elements) {
            try {
                if (!element.isResolved()) {
                    element.setSize(getShallowSizeOf((int) element.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected final long getShallowSizeOf(int id) throws IOException {
        OutgoingStore refs = this.itemStore.storeAt(id);
        if (refs != null) {
            return refs.getShallowSize(id);
        }
        return 0L;
    }


    @Override
    public void fillSelected(ProfilingData result) throws IOException {
        if (result instanceof HeapDumpSetData) {
            HeapDumpSetData setData = (HeapDumpSetData) result;
            LongSet addresses = setData.getSelectedAddresses();
            if (addresses != null) {
                IntSet owners = new BitIntSet(addresses.size());
                LongIterator iter = addresses.iterator();
                while (iter.hasNext()) {
                    int owner = getIdForAddress(toGlobalAddress(iter.next()), false);
                    if (owner >= 0) {
                        owners.add(owner);
                    }
                }
                ObjectIdSet selection = createPage(false);
                IntIterator ids = getPage(selectedSetId).ids();
                while (ids.hasNext()) {
                    int id = ids.next();
                    HeapEntry entry = getItemData(id);
                    int owner = entry.getOwnerIndex();
                    // Owner 0 means no owner and never matches.
                    if (owner != 0 && owners.contains(owner)) {
                        selection.add(entry, id);
                    }
                }
                setData.setResult(selection);
            }
        }
    }

    public boolean isSupportedLive() {
        return false;
    }

    protected boolean isTwoPass() {
        return false;
    }


    public boolean isReady() {
        return true;
    }


    public final void reportProgress(ProgressStage stage, long percent) {
        reportProgress(stage, (int) percent);
    }

    protected final void reportProgress(ProgressStage stage, int percent) {
        if (progressReporter != null) {
            progressReporter.reportStage(stage, percent, memoryWarning);
        }
    }


    public void flushProgress() {
        if (progressReporter != null) {
            progressReporter.checkInterrupt();
        }
    }


    public void awaitStage(ProgressReporter.Stage stage) {
        progressState.awaitStage(stage);
    }


    public void saveInitialStats() throws IOException {
        closeWorkFiles();
        setIndex.flush();
        // The stores of the root set and set 0 are closed so that their data is complete before it
        // is saved.
        if (rootSet.getStore() instanceof Closeable) {
            ((Closeable) rootSet.getStore()).close();
        }
        if (idSets.get(0).getStore() instanceof Closeable) {
            ((Closeable) idSets.get(0).getStore()).close();
        }
        if (analysisDir != null) {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "initial.dat"))));
            for (ClassData cls : getClassList().values()) {
                ClassSummary sum = cls.getStats();
                if (sum.getInstanceCount() > 0L) {
                    os.writeBoolean(true);
                    os.writeInt(getClassIndex(cls));
                    os.writeLong(sum.getInstanceCount());
                    os.writeLong(sum.getShallowSize());
                }
            }
            // A false flag ends the list. loadAnalysis reads records while readBoolean() returns
            // true.
            os.writeBoolean(false);
            os.close();
        }
    }

    public int getModeIndex() {
        return mode_index;
    }
}
