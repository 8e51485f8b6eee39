/*
 * Loads a portable heap dump into the gzip-backed snapshot framework. runScan checks the header,
 * scans every record through the prototypes of PhdTagDecoder, builds the class map and references,
 * and then adds roots, because the format has no root records. The record readers call back into
 * this class for delta-coded addresses based on currentAddress, a four-slot ring of recent class
 * pointers, padding skips, and the creation of classes and synthetic array classes. scan resets
 * that shared decoding state at dataStart, so each pass decodes the same values. getFile saves the
 * class table and header fields to phd.dat, and loadAnalysis reads them back in the same order.
 */
package com.zendeno.core.d.phd;

import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.MethodEntry;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.GzipSnapshot;
import com.zendeno.core.decode.LongMapper;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.heap.grouping.InspectionRunner;
import com.zendeno.core.heapdump.phd.records.PhdHeapObject;
import com.zendeno.core.heapdump.phd.records.PhdRootEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.mapping.NameMapper;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.a.d.query.grouping.InspectionRequest;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhdSnapshot
  extends GzipSnapshot
{
  public static boolean verbose = true;
  private static final String DUMP_FILE_NAME = "phd.dat";
  private int version;
  private boolean compressedReferences;
  private String vmVersion;
  /**
   * Heap index position just after the header, where the first record starts; scan seeks back here
   * on every pass.
   */
  private long dataStart;
  /**
   * Base that each delta in readAddress is added to; scan resets it to 0 before a pass.
   */
  private transient long currentAddress;
  /**
   * Next id tried for a synthetic array class; getArrayClass steps past ids that are already in
   * the class table.
   */
  private transient long nextSyntheticId;
  /**
   * Ring of the last four class pointers, filled by readAndRecordPointer and read by short
   * instance records through getRecentValue; recentIndex is the slot written next.
   */
  private transient long[] recentValues;
  private transient int recentIndex;
  private ObjectLookup<ClassData> objectTable;
  private Map<Long, ThreadDetails> classById;
  private Map<Long, MethodEntry> frameById;
  
  public PhdSnapshot(AgentConnection agentConnection, boolean sorted, int compressionMode, File dumpFile, NameMapper nameMapper, boolean removable)
    throws IOException
  {
    // The mapper is the identity, so addresses read from the dump serve unchanged as ids.
    super(dumpFile, agentConnection, new LongMapper()
    {
      @Override
      public long encode(long address)
      {
        return address;
      }
      
      @Override
      public long decode(long encoded)
      {
        return encoded;
      }
    }, 0, new PhdTagDecoder(), sorted, removable, nameMapper);
    initialize(compressionMode, dumpFile);
  }
  
  @Override
  public Map<Long, ThreadDetails> getStoredData()
  {
    // When the superclass has no map, a map of this class's own is created on first use and
    // returned from then on, so callers never get null; getStoredObjects and getClassList follow
    // the same pattern.
    Map<Long, ThreadDetails> result = super.getStoredData();
    if (result == null)
    {
      if (this.classById == null) {
        this.classById = new HashMap<>();
      }
      result = this.classById;
    }
    return result;
  }
  
  @Override
  public Map<Long, MethodEntry> getStoredObjects()
  {
    Map<Long, MethodEntry> map = super.getStoredObjects();
    if (map == null)
    {
      if (this.frameById == null) {
        this.frameById = new HashMap<>();
      }
      map = this.frameById;
    }
    return map;
  }
  
  @Override
  public ObjectLookup<ClassData> getClassList()
  {
    ObjectLookup<ClassData> table = super.getClassList();
    if (table == null)
    {
      if (this.objectTable == null) {
        this.objectTable = new DefaultObjectLookup<>();
      }
      table = this.objectTable;
    }
    return table;
  }
  
  @Override
  public HeapItem getObjectAt(int id, RecordVisitor visitor)
    throws IOException
  {
    HeapItem heapItem = getObjectAtIndex(id, false);
    // The visitor gets the item first, with -1 in place of a count, and then one entry per
    // outgoing reference in the order visitOutgoing yields them.
    if ((visitor != null) && (visitor.accepts(heapItem.getValueType())))
    {
      visitor.writeValue(heapItem, -1);
      visitOutgoing(id, new ReferenceVisitor()
      {
        @Override
        public boolean visit(int target, int refType, boolean weak)
          throws IOException
        {
          visitor.writeEntry(heapItem, target, weak, refType);
          return true;
        }
      });
    }
    return heapItem;
  }
  
  @Override
  protected boolean isTwoPass()
  {
    return true;
  }
  
  @Override
  protected void onAnalysisLoaded()
    throws IOException
  {}
  
  @Override
  protected boolean runScan()
    throws IOException
  {
    readHeader();
    this.usesIds = false;
    // This position is kept so that later scans restart at the first record instead of reparsing
    // the header.
    this.dataStart = this.heapIndex.getPosition();
    // Four slots, matching the two-bit selector that short instance records use to pick a recent
    // class pointer.
    this.recentValues = new long[4];
    // Synthetic array class ids start past the type codes, which initClassMap's classes of the
    // primitive array kinds take as their ids, and skip any id already in the object table.
    this.nextSyntheticId = HeapValueType.DOUBLE_ARRAY.getCode() + 1L;
    try
    {
      scanHeapDump();
    }
    catch (UnsupportedOperationException e)
    {
      System.err.println(this.heapIndex.getPosition());
      throw e;
    }
    initClassMap();
    computeReferences(false, false);
    // Every class gets a sticky class root, because the format has no root records. Roots are
    // given by item index, as for the other roots below.
    for (ClassDump cls : getObjectMap().values()) {
      addPendingItem(new PhdRootEntry(ReferenceType.STICKY_CLASS, cls.getLength()));
    }
    // objects reachable from the sticky class roots fill 0 to 70 percent of the stage
    BitSet fixed = new BitSet();
    List<com.zendeno.core.decode.HeapItem> roots = new ArrayList<>(getPendingItems());
    for (int r = 0; r < roots.size(); r++)
    {
      markReachable(fixed, (int) roots.get(r).getId());
      // Worked example: with 200 sticky roots, finishing root 100 reports 70 * 100 / 200 = 35
      // percent.
      reportProgress(ProgressStage.CALCULATING_SYNTHETIC_ROOTS, 70 * (r + 1) / roots.size());
    }
    int lastPercent = 0;
    int count = getItemCount();
    // every object that is not reachable from a known root gets a synthetic root
    for (int i = 0; i < count; i++)
    {
      if (!fixed.get(i))
      {
        addPendingItem(new PhdRootEntry(ReferenceType.UNKNOWN, i));
        // Marking everything reachable from the new root at once means that only the first
        // unmarked object of each unreached group, in index order, gets a synthetic root; the
        // objects it reaches get none.
        markReachable(fixed, i);
      }
      // Progress is checked every 1000 objects and reported only when the whole percent rises,
      // mapped onto 70 to 100; for example, i = 500000 of 1000000 gives 50 percent, which reports
      // 70 + 15 = 85.
      if (i % 1000 == 0)
      {
        int percent = 100 * i / count;
        if (percent > lastPercent)
        {
          reportProgress(ProgressStage.CALCULATING_SYNTHETIC_ROOTS, 70 + 30 * percent / 100);
          lastPercent = percent;
        }
      }
    }
    return true;
  }
  
  @Override
  public void scan(HeapAnalysisSession.ScanMode scanMode, HeapAnalysisSession.Visitor visitor, RecordVisitor dataVisitor)
    throws IOException
  {
    // Resetting the delta base and the ring index makes every pass decode the same addresses and
    // recent pointers as the first pass did.
    this.currentAddress = 0L;
    this.recentIndex = 0;
    this.heapIndex.setPosition(this.dataStart);
    long size = this.heapIndex.getLength();
    // scanObjects advances the heap index by one record, so pos is reread after each record;
    // records that yield no item are reported only by their address.
    for (long pos = this.heapIndex.getPosition(); pos < size; pos = this.heapIndex.getPosition())
    {
      visitor.visitAddress(pos);
      HeapItem item = scanObjects(scanMode, dataVisitor);
      if (item != null) {
        visitor.visitItem(item);
      }
    }
  }
  
  // marks the object and everything reachable from it over outgoing references
  private void markReachable(BitSet marked, int index)
    throws IOException
  {
    if (index < 0 || marked.get(index)) {
      return;
    }
    marked.set(index);
    // Indexes are marked when pushed rather than when popped, so each one enters the stack at most
    // once, and the explicit stack keeps long reference chains off the call stack.
    final IntStack stack = new IntStack();
    stack.push(index);
    final BitSet seen = marked;
    ReferenceVisitor visitor = new ReferenceVisitor()
    {
      @Override
      public boolean visit(int target, int field, boolean weak)
      {
        if (target >= 0 && !seen.get(target))
        {
          seen.set(target);
          stack.push(target);
        }
        return true;
      }
    };
    while (!stack.isEmpty()) {
      visitOutgoing(stack.pop(), visitor);
    }
  }
  
  @Override
  protected com.zendeno.core.decode.HeapItem createItemFactory()
  {
    return new PhdRootEntry(ReferenceType.UNKNOWN, 0L);
  }
  
  private void readHeader()
    throws IOException
  {
    if (this.heapIndex.getFile().length() < 31L) {
      throw new IOException("file to short");
    }
    // Expected layout: the magic string, a version int of 4 or 5, a flags int, a start-of-header
    // byte 1, tagged header entries ending with tag 2, and then a start-of-dump byte 2.
    String tag = this.heapIndex.readUTF();
    if (!tag.equals("portable heap dump")) {
      throw new IOException("no valid PHD magic");
    }
    this.version = this.heapIndex.readInt();
    if ((this.version != 4) && (this.version != 5)) {
      throw new IOException("unknown file version " + this.version);
    }
    // Flag bit 0x1 selects 8-byte ids instead of 4-byte ids, bit 0x2 sets compressedReferences,
    // which skipIdPadding reads, and bit 0x4 must be set.
    int flags = this.heapIndex.readInt();
    if ((flags & 0x1) > 0) {
      setIdSize(8);
    } else {
      setIdSize(4);
    }
    if ((flags & 0x4) == 0) {
      throw new IOException("not created by a J9 JVM");
    }
    this.compressedReferences = ((flags & 0x2) > 0);
    int recordType = this.heapIndex.readByte();
    if (recordType != 1) {
      throw new IOException("wrong start of header tag");
    }
    for (;;)
    {
      // Tag 4 carries the VM version string, tags 1 and 3 carry 8 bytes each that are skipped, and
      // any other tag except the ending tag 2 fails.
      byte tag2 = this.heapIndex.readByte();
      if (tag2 == 4) {
        this.vmVersion = this.heapIndex.readUTF();
      } else if (tag2 == 1) {
        this.heapIndex.skipBytes(8);
      } else if (tag2 == 3) {
        this.heapIndex.skipBytes(8);
      } else if (tag2 != 2) {
        throw new IOException("unknown header tag " + tag2);
      }
      if (tag2 == 2) {
        break;
      }
    }
    int t = this.heapIndex.readByte();
    if (t != 2) {
      throw new IOException("wrong start of dump tag");
    }
  }
  
  @Override
  protected boolean shouldComputeRetained()
  {
    return false;
  }
  
  @Override
  public File getFile()
    throws IOException
  {
    // Writes the class count, each class, the version, the reference mode, the VM version and
    // dataStart; loadAnalysis reads the same fields in the same order, so the two methods must
    // change together.
    DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getAnalysisDir(), "phd.dat"))));
    
    Collection<ClassData> values = getClassList().values();
    dataOutputStream.writeInt(values.size());
    for (ClassData classData : values) {
      if ((classData instanceof PhdHeapObject)) {
        ((PhdHeapObject)classData).writeTo(dataOutputStream);
      } else {
        // Classes of other types are copied into a PhdHeapObject so that they can use its writeTo.
        new PhdHeapObject(classData).writeTo(dataOutputStream);
      }
    }
    dataOutputStream.writeInt(this.version);
    dataOutputStream.writeBoolean(this.compressedReferences);
    dataOutputStream.writeUTF(this.vmVersion == null ? "" : this.vmVersion);
    dataOutputStream.writeLong(this.dataStart);
    dataOutputStream.close();
    return super.getFile();
  }
  
  @Override
  protected void loadAnalysis()
    throws IOException
  {
    DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(), "phd.dat"))));
    
    ObjectLookup<ClassData> objectTable = getClassList();
    int count = dataInputStream.readInt();
    for (int i = 0; i < count; i++)
    {
      PhdHeapObject heapObject = new PhdHeapObject(dataInputStream, objectTable);
      objectTable.put(heapObject.getAddress(), heapObject);
    }
    this.version = dataInputStream.readInt();
    this.compressedReferences = dataInputStream.readBoolean();
    // A VM version that was null when saved comes back as an empty string, not null.
    this.vmVersion = dataInputStream.readUTF();
    this.dataStart = dataInputStream.readLong();
    dataInputStream.close();
    
    // The local state is restored before the superclass loads its own part.
    super.loadAnalysis();
  }
  
  private long idMask()
  {
    // For 4-byte ids the mask is 32 bits wide, so address sums wrap at 32 bits.
    return getDumpIdSize() == 8 ? -1L : 4294967295L;
  }
  
  // addresses are stored as deltas in units of 4 bytes from the previous address
  public long readAddress(int addressSize, boolean advance)
    throws IOException
  {
    long size = readSized(addressSize);
    // Worked example with 4-byte ids and currentAddress 0x1000: a delta of 0x10 gives 0x40 +
    // 0x1000 = 0x1040, and a delta of -2 gives 0xFFFFFFF8 + 0x1000, which the mask wraps to 0xFF8.
    long address = (size * 4L & idMask()) + this.currentAddress & idMask();
    // Reference lists pass false, so their entries are decoded relative to the current object's
    // address without moving the base.
    if (advance) {
      this.currentAddress = address;
    }
    if (this.heapIndex.getPointerSize() == 4) {
      // With 4-byte pointers the cast sign-extends, so an address such as 0x80000000 comes back as
      // a negative long.
      return (int)address;
    }
    return address;
  }
  
  public long readSized(int size)
  {
    long result;
    // The size code is a two-bit field from a tag or flags byte: 0 reads a byte, 1 a short, 2 an
    // int, and any other value a long.
    if (size == 0) {
      result = this.heapIndex.readByte();
    } else if (size == 1) {
      result = this.heapIndex.readShort();
    } else if (size == 2) {
      result = this.heapIndex.readInt();
    } else {
      result = this.heapIndex.readLong();
    }
    return result;
  }
  
  public long getRecentValue(int offset)
  {
    // The offset must lie in 0 to 3; it selects a slot by position in the ring, not by age.
    return this.recentValues[offset];
  }
  
  // remembers the last four pointers so that short records can refer back to them
  public long readAndRecordPointer()
    throws IOException
  {
    long value = this.heapIndex.readPointer();
    this.recentValues[this.recentIndex] = value;
    // The index wraps after the fourth slot, so a fifth pointer overwrites slot 0.
    this.recentIndex = ((this.recentIndex + 1) % 4);
    
    return value;
  }
  
  public void skipIdPadding(boolean white)
    throws IOException
  {
    // With compressed references 2 bytes are skipped whatever the argument is; otherwise 4 bytes
    // are skipped only when the record's flag asks for it.
    if (this.compressedReferences) {
      this.heapIndex.skipBytes(2);
    } else if (white) {
      this.heapIndex.skipBytes(4);
    }
  }
  
  public ClassData getOrCreateClass(long id, String name, int instanceSize, long superId)
  {
    ObjectLookup<ClassData> table = getClassList();
    ClassData cls = (ClassData)table.get(id);
    // An id that already has an entry keeps that entry as it is, so a later record with the same
    // id but a different name or size changes nothing.
    if (cls == null)
    {
      // Worked example: java/util/List; becomes java.util.List.
      name = name.replace('/', '.');
      if (name.endsWith(";")) {
        name = name.substring(0, name.length() - 1);
      }
      name = getConfig().deobfuscate(name);
      PhdHeapObject heapObject = new PhdHeapObject(id, name, instanceSize, superId, table);
      
      table.put(id, heapObject);
      cls = heapObject;
    }
    return cls;
  }
  
  @Override
  public ClassData getClassForKind(HeapValueType valueType)
  {
    // Returns null until the superclass's classesByKind map exists; array records handle that
    // null.
    return this.classesByKind == null ? null : (ClassData)this.classesByKind.get(valueType);
  }
  
  public long getArrayClass(long componentId)
    throws IOException
  {
    ObjectLookup<ClassData> table = getClassList();
    ClassData componentClass = (ClassData)table.get(componentId);
    // Ids that are unknown, or whose class is not a PhdHeapObject, give 0.
    if ((componentClass instanceof PhdHeapObject))
    {
      PhdHeapObject heapObject = (PhdHeapObject)componentClass;
      PhdHeapObject arrayClass = heapObject.getParent();
      // Each component class gets one array class, created on the first request and cached on the
      // component through setParent, so later calls return the same id.
      if (arrayClass == null)
      {
        while (table.containsKey(this.nextSyntheticId)) {
          this.nextSyntheticId += 1L;
        }
        arrayClass = new PhdHeapObject(this.nextSyntheticId, "[" + (componentClass.getName().startsWith("[") ? "" : "L") + componentClass.getName(), 0, 0L, table);
        
        table.put(this.nextSyntheticId, arrayClass);
        heapObject.setParent(arrayClass);
      }
      return arrayClass.getAddress();
    }
    return 0L;
  }
  
  @Override
  protected InspectionRunner createHeapNodes()
  {
    return new InspectionRunner(this)
    {
      @Override
      public ProfilingData runInspection(InspectionRequest request)
        throws IOException
      {
        // The listed inspection types get a collection that holds only a message, and every other
        // type goes to the default runner.
        switch (request.getType())
        {
        case DUPLICATE_ARRAYS: 
        case DUPLICATE_STRINGS: 
        case NULL_FIELDS: 
        case CLASS_LOADER_GROUPING: 
        case HASH_MAP_DISTRIBUTION: 
        case DUPLICATE_PRIMITIVE_WRAPPERS: 
        case DERIVED_INSTANCES: 
        case ZERO_LENGTH_ARRAYS: 
        case SPARSE_ARRAYS: 
        case WEAKLY_REFERENCED: 
          return new HeapDumpSetCollection("This inspection is not available for PHD files.");
        default: 
          return super.runInspection(request);
        }
      }
    };
  }
}
