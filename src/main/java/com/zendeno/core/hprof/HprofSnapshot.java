/*
 * Indexes an HPROF heap dump and can restore that index later. runScan checks the header, walks
 * the top-level records once to gather strings, classes, stack traces, frames and the bounds of
 * each heap segment, then calls scanHeapDump and computes class sizes and references; scan later
 * replays only the recorded segments. onAnalysisLoaded uses the stack-trace, frame, class and
 * string tables to turn GC roots into thread names and shared method ids. getFile writes classes,
 * methods, threads and segment bounds to hprof.dat, and loadAnalysis reads them back in the same
 * order, so the two must change together.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.decode.GzipSnapshot;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.LongMapper;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.records.ClassRecord;
import com.zendeno.core.heap.records.GcRootRecord;
import com.zendeno.core.heap.tags.HprofTag;
import com.zendeno.core.dump.reader.AbstractDataReader;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.mapping.MemberDescriptor;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.util.collections.longs.LongArray;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.sets.SetIo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HprofSnapshot extends GzipSnapshot {
    /**
     * Maps a string id to its UTF-8 text from string records; it is replaced by an empty lookup at
     * the end of onAnalysisLoaded and at the start of loadAnalysis.
     */
    private ObjectLookup<String> strings;
    private ObjectLookup<ClassData> classes;
    private Map<Long, ThreadDetails> threads;
    private Map<Long, MethodEntry> methods;
    /**
     * Keyed by the value ClassRecord.getDepth returns, which onAnalysisLoaded matches against a
     * frame's classSerial.
     */
    private IntMap<ClassRecord> classDumps;
    /**
     * Keyed by stack trace serial; onAnalysisLoaded looks it up with a root's allocation time.
     */
    private IntMap<StackTraceRecord> stackTraces;
    private ObjectLookup<FrameRecord> frames;
    public static boolean enabled = true;
    /**
     * Parallel to segmentLengths: entry i of each describes one segment body, with the start just
     * past its record header.
     */
    private LongArray segmentStarts;
    private LongArray segmentLengths;
    private static final String DUMP_FILE_NAME = "hprof.dat";
    /**
     * Equals 2^32 (4294967296), the step by which a 32-bit record length can wrap.
     */
    private static final long UINT_RANGE = 1L + (long) Integer.MAX_VALUE - (long) Integer.MIN_VALUE;
    /**
     * The 8-byte value that follows the id size in the file header.
     */
    private long idSize2;

    /**
     * The constructor reads four pointers and two ints in order, keeping the first three pointers
     * and the first int; the others are read only to move past them.
     */
    private static class FrameRecord {
        long frameId;
        long methodNameId;
        long signatureId;
        int classSerial;

        public FrameRecord(AbstractDataReader dataReader) throws IOException {
            this.frameId = dataReader.readPointer();
            this.methodNameId = dataReader.readPointer();
            this.signatureId = dataReader.readPointer();
            dataReader.readPointer();
            this.classSerial = dataReader.readInt();
            dataReader.readInt();
        }
    }

    /**
     * The constructor reads two ints, a frame count and that many pointers; runScan checks the
     * count against the record length before building one.
     */
    private static class StackTraceRecord {
        int threadSerial;
        int stackTraceSerial;
        long[] frameIds;

        StackTraceRecord(AbstractDataReader dataReader) throws IOException {
            this.threadSerial = dataReader.readInt();
            this.stackTraceSerial = dataReader.readInt();
            this.frameIds = new long[dataReader.readInt()];
            for (int i = 0; i < frameIds.length; i++)
                this.frameIds[i] = dataReader.readPointer();
        }
    }

    /**
     * The LongMapper returns every value unchanged in both directions, so addresses from the dump
     * are used as they are.
     */
    public HprofSnapshot(AgentConnection connection, boolean primaryFlag,
                         int openMode, File file, NameMapper nameMapper,
                         boolean secondaryFlag) throws IOException {
        super(file, connection, new LongMapper() {
            @Override
            public long encode(long value) {
                return value;
            }
            @Override
            public long decode(long value) {
                return value;
            }
        }, 0, new HprofRecordParser(), primaryFlag, secondaryFlag, nameMapper);
        initialize(openMode, file);
    }

    /**
     * If the superclass holds no map, a local HashMap is created on first use and the same one is
     * returned on later calls, so callers can always put into the result; the two getters below
     * work the same way.
     */
    @Override
    public Map<Long, ThreadDetails> getStoredData() {
        Map storedData = super.getStoredData();
        if (storedData == null) {
            if (this.threads == null) {
                this.threads = new HashMap();
            }
            storedData = this.threads;
        }
        return storedData;
    }

    @Override
    public Map<Long, MethodEntry> getStoredObjects() {
        Map storedObjects = super.getStoredObjects();
        if (storedObjects == null) {
            if (this.methods == null) {
                this.methods = new HashMap();
            }
            storedObjects = this.methods;
        }
        return storedObjects;
    }

    @Override
    public ObjectLookup<ClassData> getClassList() {
        ObjectLookup classList = super.getClassList();
        if (classList == null) {
            if (this.classes == null) {
                this.classes = new DefaultObjectLookup();
            }
            classList = this.classes;
        }
        return classList;
    }

    /**
     * Method ids are handed out from 1, rising by one per distinct method; a root whose frame
     * yields a null name or signature gets 0 instead.
     */
    @Override
    protected void onAnalysisLoaded() throws IOException {
        long l = 1L;
        // Orders entries by method name, then signature, then declaring class address, so the same
        // method reached from many frames maps to one key.
        final TreeMap uniqueMethods = new TreeMap(new Comparator() {
            public int compareEntries(MethodEntry first, MethodEntry second) {
                int i = first.getMethodName().compareTo(second.getMethodName());
                if (i != 0) {
                    return i;
                }
                i = first.getMethodSignature().compareTo(second.getMethodSignature());
                if (i != 0) {
                    return i;
                }

                return Long.compare(first.getDeclaringClass().getAddress(), second.getDeclaringClass().getAddress());
            }

            @Override
            public int compare(Object first, Object second) {
                return compareEntries((MethodEntry) first, (MethodEntry) second);
            }
        }
        );
        for (Iterator iterator = getPendingItems().iterator(); iterator.hasNext(); ) {
            com.zendeno.core.decode.HeapItem root = (com.zendeno.core.decode.HeapItem) iterator.next();
            int i;
            // For a thread-object root, the id is the object holding the thread, and its name is
            // stored under the root's allocation time; an id of -1 adds no entry.
            if (root.getType() == ReferenceType.THREAD_OBJECT) {
                i = (int) root.getId();
                if (i != -1) {
                    String threadName = getItemResult(i);
                    getStoredData().put(root.getAllocationTime(), new ThreadDetails(root.getAllocationTime(), threadName));
                }
            }
            // For thread, Java-frame and JNI-local roots, the allocation time selects the stack
            // trace and the shallow size is the frame index; the index must be in range before the
            // frame is read.
            if ((root.getType() == ReferenceType.THREAD_OBJECT) || (root.getType() == ReferenceType.JAVA_FRAME) || (root.getType() == ReferenceType.JNI_LOCAL)) {
                StackTraceRecord stackTrace = this.stackTraces.get((int) root.getAllocationTime());
                if ((stackTrace != null) && (stackTrace.frameIds.length > root.getShallowSize()) && (root.getShallowSize() >= 0L)) {
                    long frameId = stackTrace.frameIds[(int) root.getShallowSize()];
                    FrameRecord frame = (FrameRecord) this.frames.get(frameId);
                    // If the frame or its class is not found, the root keeps its original shallow
                    // size.
                    if (frame != null) {
                        ClassData classData = this.classDumps.get(frame.classSerial);
                        if (classData != null) {
                            MemberDescriptor descriptor = config.mapMemberDescriptor(classData.getName(), false, this.strings.get(frame.methodNameId), this.strings.get(frame.signatureId));
                            MethodEntry methodEntry = new MethodEntry(Long.valueOf(l), descriptor.getName(), descriptor.getSignature(), classData);
                            if ((methodEntry.getMethodName() != null) && (methodEntry.getMethodSignature() != null)) {
                                // Only a new key stores the entry and advances the counter; for
                                // example, the first method gets id 1 and l becomes 2, and a later
                                // root with the same name, signature and class reuses id 1.
                                MethodEntry existingEntry = (MethodEntry) uniqueMethods.get(methodEntry);
                                if (existingEntry == null) {
                                    getStoredObjects().put(methodEntry.getId(), methodEntry);
                                    uniqueMethods.put(methodEntry, methodEntry);
                                    l += 1L;
                                    existingEntry = methodEntry;
                                }
                                // The frame index in the shallow size is overwritten by the method
                                // id, so this pass must run only once per loaded analysis.
                                root.setShallowSize(existingEntry.getId().longValue());
                            } else {
                                root.setShallowSize(0L);
                            }
                        }
                    }
                }
            }
        }
        // The string table is dropped once roots are resolved; later getString calls return
        // "unknown".
        this.strings = new DefaultObjectLookup();
    }

    /**
     * Finds the position of the field named "name" declared by java.lang.Thread among all fields;
     * the data value at that position is the id of the name object. It returns "<unknown>" when
     * the field is absent, the id is -1, or no instance holding the text is found.
     */
    private String getItemResult(int itemId) throws IOException {
        HeapItem threadItem = loadItem(itemId);
        int i = -1;
        for (int j = 0; j < threadItem.getInfo().getAllFields().size(); j++) {
            Field2 field = (Field2) threadItem.getInfo().getAllFields().get(j);
            ClassData definingClass = field.getDefiningClass();
            if ((definingClass != null) && ("java.lang.Thread".equals(definingClass.getName())) && ("name".equals(field.getName()))) {
                i = j;
                break;
            }
        }
        if (i > -1) {
            int nameId = ((Long) threadItem.getData().get(i)).intValue();
            if (nameId != -1) {
                HeapItem nameItem = loadItem(nameId);
                // Since JDK 9 the name is a String whose value is a byte[].
                if (nameItem != null && nameItem.isStringInstance()) {
                    ArrayList<Field2> stringFields = nameItem.getInfo().getAllFields();
                    HeapItem valueItem = loadItem(((Long) nameItem.getData().get(stringFields.indexOf(nameItem.getInfo().findInstanceField("value")))).intValue());
                    if ((valueItem instanceof InstanceObject) && valueItem.getValueType() == HeapValueType.BYTE_ARRAY) {
                        return readByteString(nameItem, valueItem);
                    }
                    nameItem = valueItem;
                }
                if ((nameItem instanceof InstanceObject)) {
                    StringBuilder builder = new StringBuilder();
                    for (Object element : nameItem.getData()) {
                        builder.append(element);
                    }
                    return builder.toString();
                }
            }
        }
        return "<unknown>";
    }

    @Override
    protected boolean runScan() throws IOException {
        // The header check returns the offset of the first record, where the walk begins.
        long headerEnd = closeWorkFiles();
        this.usesIds = true;
        this.heapIndex.setPosition(headerEnd);
        this.strings = new DefaultObjectLookup();
        this.segmentStarts = new LongArrayList();
        this.segmentLengths = new LongArrayList();
        this.classDumps = new HashIntMap();
        this.stackTraces = new HashIntMap();
        this.frames = new DefaultObjectLookup();
        ObjectLookup classList = getClassList();
        long length = this.heapIndex.getLength();

        while (this.heapIndex.getPosition() < length) {
            // A zero tag ends the walk early, even if bytes remain.
            int i = this.heapIndex.readByte();
            if (i == 0) {
                break;
            }
            // Each record header is one tag byte, a 4-byte time field skipped here, and a 4-byte
            // length.
            this.heapIndex.skipBytes(4);
            // The mask reads the length as unsigned, so a stored -1 becomes 4294967295 instead of
            // a negative number.
            long recordLength = 4294967295L & this.heapIndex.readInt();
            switch (i) {
                case 1:
                    // A string record is one id then the text, so the length must cover the id,
                    // leave a text size that fits an int, and not pass the end of the file; with
                    // 8-byte ids a length of 13 leaves 5 bytes of text.
                    if ((recordLength < this.heapIndex.getPointerSize())
                            || (recordLength - this.heapIndex.getPointerSize() > Integer.MAX_VALUE)
                            || (recordLength > length - this.heapIndex.getPosition())) {
                        throw new IOException("Invalid string record");
                    }
                    long stringId = this.heapIndex.readPointer();
                    this.strings.put(stringId, readUtf8String((int) recordLength - this.heapIndex.getPointerSize()));
                    break;
                case 2:
                    // The class record reads its own body from this snapshot and is stored both by
                    // address and in classDumps for frame lookups.
                    ClassRecord classRecord = new ClassRecord(this, classList);
                    classList.put(classRecord.getAddress(), classRecord);
                    this.classDumps.put(classRecord.getDepth(), classRecord);
                    break;
                case 12:
                    // Only tag 12 gets its length corrected; both tags 12 and 28 are recorded and
                    // skipped here, and scan reads their bodies later.
                    recordLength = correctSegmentLength(recordLength);
                    /* fall through */
                case 28:
                    this.segmentStarts.add(this.heapIndex.getPosition());
                    this.segmentLengths.add(recordLength);
                    this.heapIndex.skipPosition(recordLength);
                    break;
                case 5:
                    // The body holds three 4-byte ints before the frame ids, hence the 12-byte
                    // minimum, and the frame count is read at offset 8 without moving.
                    if ((recordLength < 12L) || (recordLength > length - this.heapIndex.getPosition())) {
                        throw new IOException("Invalid stack trace record");
                    }
                    long frameCount = this.heapIndex.getInt(this.heapIndex.getPosition() + 8L);
                    // Each frame takes one id, so with 8-byte ids and 3 frames the record must be
                    // at least 12 + 24 = 36 bytes.
                    if ((frameCount < 0L) || (12L + frameCount * this.heapIndex.getPointerSize() > recordLength)) {
                        throw new IOException("Invalid stack trace record");
                    }
                    StackTraceRecord stackTrace = new StackTraceRecord(this.heapIndex);
                    this.stackTraces.put(stackTrace.stackTraceSerial, stackTrace);
                    break;

                case 4:
                    // The frame body is read in place rather than skipped by length, so the
                    // constructor must consume exactly the record body.
                    FrameRecord frame = new FrameRecord(this.heapIndex);
                    this.frames.put(frame.frameId, frame);
                    break;
                default:
                    this.heapIndex.skipPosition(recordLength);
            }
        }
        initClassMap();
        scanHeapDump();
        // Sizes are computed only after the heap scan, using the dump's id size.
        for (Iterator iterator = getClassList().values().iterator(); iterator.hasNext(); ) {
            ClassData classData = (ClassData) iterator.next();
            classData.computeSizes(getDumpIdSize());
        }
        computeReferences(false, false);
        return true;
    }

    // A 32-bit record length can wrap for dumps above 4 GB; add back whole multiples of 2^32 that fit the rest of the file.
    private long correctSegmentLength(long length) {
        // The gap is the bytes left after this segment as stated; for example, with 4294967396
        // bytes left from here and a stated length of 100, the gap is 4294967296, one whole
        // UINT_RANGE, so the length becomes 4294967396 and the segment runs to the end of the
        // file.
        long l1 = this.heapIndex.getLength() - this.heapIndex.getPosition() - length;
        if ((l1 >= UINT_RANGE) && ((l1 % UINT_RANGE == 0L))) {
            length += l1;
        }
        return length;
    }

    @Override
    protected com.zendeno.core.decode.HeapItem createItemFactory() {
        // Each call returns a new GcRootRecord.
        return new GcRootRecord();
    }

    private long closeWorkFiles() throws IOException {
        long[] position = new long[1];
        // The header is read as a zero-terminated string of up to 30 characters, followed by a
        // 4-byte id size and an 8-byte value; for "JAVA PROFILE 1.0.2" the terminator ends at
        // offset 19, the id size sits at 19 to 22, the long at 23 to 30, and 31 is returned.
        if (this.heapIndex.getFile().length() < HprofUtil.HEADER_LENGTH) {
            throw new IOException("file to short");
        }
        String str = HprofUtil.readString(this.heapIndex, position, HprofUtil.HEADER_LENGTH);
        if ((!HprofUtil.JAVA_PROFILE_101.equals(str)) && (!HprofUtil.JAVA_PROFILE_102.equals(str)) && (!HprofUtil.JAVA_PROFILE_103.equals(str))) {
            throw new IOException("Invalid format");
        }
        setIdSize(this.heapIndex.getInt(position[0]));
        position[0] += 4L;
        this.idSize2 = this.heapIndex.getLong(position[0]);
        position[0] += 8L;
        return position[0];
    }

    public long createTempSetFile() {
        // Returns the 8-byte header value kept by the header check.
        return this.idSize2;
    }

    /**
     * Reads exactly stringLength bytes from the current position, advancing it, and decodes them
     * as UTF-8.
     */
    private String readUtf8String(int stringLength) {
        byte[] bytes = new byte[stringLength];
        this.heapIndex.readFully(bytes);
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public void scan(HeapAnalysisSession.ScanMode scanMode, HeapAnalysisSession.Visitor visitor, RecordVisitor recordVisitor) throws IOException {
        // Visits only the segment bodies recorded by runScan or by loadAnalysis, in file order.
        for (int ii = 0; ii < this.segmentStarts.size(); ii++) {
            long l1 = this.segmentStarts.get(ii);
            long l2 = this.segmentLengths.get(ii);
            this.heapIndex.setPosition(l1);
            while (this.heapIndex.getPosition() - l1 < l2) {
                // The tag is peeked and the position moved back, so each handler below starts at
                // the tag byte.
                int h = this.heapIndex.readUnsignedByte();
                long l3 = this.heapIndex.getPosition() - 1L;
                this.heapIndex.setPosition(l3);
                // Tags 144 and 254 are passed over by fixed size: the tag plus one id, and the tag
                // plus one id plus a 4-byte int.
                if (h == 144) {
                    this.heapIndex.skipBytes(1 + getDumpIdSize());
                } else if (h == 254) {
                    this.heapIndex.skipBytes(1 + getDumpIdSize() + 4);
                } else if (HprofTag.isRootTag(h)) {
                    GcRootRecord rootRecord = new GcRootRecord();
                    rootRecord.resolve(this);
                    visitor.visitPendingItem(rootRecord);
                } else {
                    visitor.visitAddress(l3);
                    visitor.visitItem(scanObjects(scanMode, recordVisitor));
                }
            }
        }
    }

    public String getString(long stringId) {
        // Missing ids, including every id after the string table is dropped, give "unknown".
        String str = (String) this.strings.get(stringId);
        return str != null ? str : "unknown";
    }
    @Override
    public File getFile() throws IOException {
        // The file holds class count and classes, method count and entries, thread count and
        // details, then segment starts and lengths as 8-byte values; loadAnalysis must read the
        // same order.
        File file = new File(getAnalysisDir(), DUMP_FILE_NAME);
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        Collection<?> collection = getClassList().values();
        output.writeInt(collection.size());
        ClassData classData;
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            classData = (ClassData) iterator.next();
            // Classes that are not ClassRecord instances are wrapped in a new ClassRecord so every
            // class is written in one format.
            if((classData instanceof ClassRecord)) {
                ((ClassRecord) classData).writeTo(output);
            }else {
                new ClassRecord((ClassData) classData).writeTo(output);
            }
        }
        collection = getStoredObjects().values();
        output.writeInt(collection.size());
        for (Object methodEntry : collection) {
            ((MethodEntry) methodEntry).write(output);
        }
        collection = getStoredData().values();
        output.writeInt(collection.size());
        for (Object threadDetails : collection) {
            ((ThreadDetails) threadDetails).writeTo(output);
        }
        SetIo.write(this.segmentStarts, 8, output);
        SetIo.write(this.segmentLengths, 8, output);
        output.close();
        // Returns whatever the superclass gives after hprof.dat is closed.
        return super.getFile();
    }

    @Override
    protected void loadAnalysis() throws IOException {
        // The string table starts empty here, so getString returns "unknown" for every id after a
        // reload.
        this.strings = new DefaultObjectLookup();
        this.segmentStarts = new LongArrayList();
        this.segmentLengths = new LongArrayList();
        File file = new File(getAnalysisDir(), DUMP_FILE_NAME);
        DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        ObjectLookup classList = getClassList();
        int i = input.readInt();
        for (int j = 0; j < i; j++) {
            // Classes are stored only by address; classDumps, stackTraces and frames are not
            // rebuilt on this path.
            ClassRecord classRecord = new ClassRecord(input, classList);
            classList.put(classRecord.getAddress(), classRecord);
        }
        int methodCount = input.readInt();
        for (int j = 0; j < methodCount; j++) {
            MethodEntry methodEntry = new MethodEntry().read(input, classList);
            getStoredObjects().put(methodEntry.getId(), methodEntry);
        }
        int threadCount = input.readInt();
        for (int j = 0; j < threadCount; j++) {
            ThreadDetails threadDetails = new ThreadDetails().readFrom(input);
            getStoredData().put(threadDetails.getThreadId(), threadDetails);
        }
        SetIo.read(this.segmentStarts, input);
        SetIo.read(this.segmentLengths, input);
        input.close();
        // The superclass load runs only after the local data is restored.
        super.loadAnalysis();
    }
}
