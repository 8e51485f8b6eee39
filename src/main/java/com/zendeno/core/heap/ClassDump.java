/*
 * Holds the heap record of one class object: its class loader, its constant and interface
 * references, and its static field values, which sit in the inherited data list at the same index
 * as each static field. The stream constructor and write share one layout with two modes: a
 * compact mode that stores bare ids when no static field list is available, and a flagged mode
 * that stores field descriptors with optional values. updateToIndex turns the stored addresses
 * into session indexes. visitReferences then reports outgoing references to a RecordVisitor, and
 * addReferencesTo reports which slots point at a given object. describe and the ReferenceSet
 * methods turn a reference kind and index back into labels.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ClassDump extends HeapItem {
    /**
     * addReferencesTo reports entries in this list as CONSTANT references.
     */
    protected ArrayList<ValueRecord> fieldRefs;
    /**
     * addReferencesTo reports entries in this list as INTERFACES references.
     */
    protected ArrayList<ObjectList> arrayRefs;
    protected ClassLoaderRef classLoaderRef;

    /**
     * Shared sets returned by getReferencesFiltered, so every class dump uses the same instance
     * for each of these kinds.
     */
    private static final ReferenceSet constantKey = new ReferenceSet("constant");
    private static final ReferenceSet classLoaderKey = new ReferenceSet("classloader");
    private static final ReferenceSet superclassKey = new ReferenceSet("superclass");
    private static final ReferenceSet interfaceKey = new ReferenceSet("implements interface");
    private static final ReferenceSet staticFieldKey = new ReferenceSet("static field");

    /**
     * Starts with empty reference lists and a loader reference built by the no-argument
     * constructor.
     */
    protected ClassDump(ObjectLookup<ClassData> cache) {
        super(cache, null);
        setKind(HeapValueType.CONCRETE_CLASS);
        fieldRefs = new ArrayList<ValueRecord>();
        arrayRefs = new ArrayList<ObjectList>();
        classLoaderRef = new ClassLoaderRef();
    }

    /**
     * Reads in the order that write produces: ids, depth, record position and size, retained size,
     * loader, array refs, field refs, and then the static section.
     */
    public ClassDump(ObjectLookup<ClassData> cache, HeapAnalysisSession session, DataReader in, int version) throws IOException {
        this(cache);
        dataLoaded = true;
        // The stream holds a global address, and toLocalAddress here is the counterpart of
        // toGlobalAddress in write.
        this.objectId = session.toLocalAddress(in.readCompactLong());
        objectId2 = in.readCompactLong();
        depth = in.readInt();
        recordOffset = in.readLong();
        recordSize = in.readInt();
        retainedSize = in.readLong();

        classLoaderRef.read(in, version);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ObjectList ref = new ObjectList();
            ref.read(in, version);
            arrayRefs.add(ref);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            ValueRecord ref = new ValueRecord();
            ref.read(in, version);
            fieldRefs.add(ref);
        }
        size = in.readInt();
        // With a static field list, the stream holds field descriptors that replace the info's
        // static fields. After them comes a flag telling whether every value was written
        // (session.isUsingIds() on the writer side) or only the object-typed ones.
        if (getInfo().getStaticFields() != null) {
            ArrayList<Field2> fields = new ArrayList<Field2>();
            for (int i = 0; i < size; i++) {
                fields.add(new Field2(getInfo(), in));
            }
            getInfo().getStaticFields().clear();
            getInfo().getStaticFields().addAll(fields);
            flagged = in.readBoolean();
            for (Field2 f : fields) {
                // One data entry is added per field whether or not a value was stored, which keeps
                // data indexes aligned with static field indexes; each stored value is preceded by
                // a presence boolean.
                if (flagged || f.isObjectType()) {
                    if (in.readBoolean()) {
                        data.add(f.readValue(in));
                    }
                    else {
                        data.add(null);
                    }
                }
                else {
                    data.add(null);
                }
            }
        }
        else {
            // Without a field list, the section is just a count followed by that many compact
            // longs.
            flagged = false;
            for (int i = 0; i < size; i++) {
                data.add(in.readCompactLong());
            }
        }
        // The heap index is needed later by addReferencesTo, to reach the object map when checking
        // the superclass.
        reader = session.getHeapIndex();
    }

    public void write(HeapAnalysisSession session, ProfilingDataOutput out) throws IOException {

        out.writeCompactLong(session.toGlobalAddress(objectId));
        out.writeCompactLong(objectId2);
        out.writeInt(depth);
        out.writeLong(recordOffset);
        out.writeInt(recordSize);
        out.writeLong(retainedSize);

        // Nested records are always written with format version 41.
        classLoaderRef.write(out, 41);
        out.writeInt(arrayRefs.size());
        for (ObjectList ref : arrayRefs) {
            ref.write(out, 41);
        }
        out.writeInt(fieldRefs.size());
        for (ValueRecord ref : fieldRefs) {
            ref.write(out, 41);
        }
        // The two branches must mirror those of the stream constructor exactly.
        if (getInfo().getStaticFields() == null) {
            out.writeInt(data.size());
            for (int i = 0; i < data.size(); i++) {
                out.writeCompactLong(((Long) data.get(i)).longValue());
            }
        }
        else {
            ArrayList<Field2> fields = new ArrayList<Field2>(getInfo().getStaticFields());

            out.writeInt(fields.size());
            for (Field2 f : fields) {
                f.writeTo(out);
            }
            // The number of presence booleans written must match what the constructor reads: one
            // per field when this flag is true, otherwise one per object-typed field.
            out.writeBoolean(session.isUsingIds());

            for (int i = 0; i < fields.size(); i++) {
                Field2 f = fields.get(i);
                if (session.isUsingIds() || f.isObjectType()) {
                    // A slot is written only if data has an entry for it and the value matches the
                    // field type; otherwise false is written and the reader stores null.
                    if (data.size() > i && f.matchesType(data.get(i))) {
                        out.writeBoolean(true);
                        f.writeValue(out, data.get(i));
                    }
                    else {
                        out.writeBoolean(false);
                    }
                }
            }
        }
    }

    @Override
    protected void readItemData(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode mode, RecordVisitor visitor, boolean trace,
                     RecordReader.ReadHeader header)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Binds a copy to the session: its reader loads the data, and its ids become the session's
     * item indexes.
     */
    public void setSession(HeapAnalysisSession session) throws IOException {
        reader = session.getHeapIndex();
        updateToIndex(session);
    }

    public ArrayList<ObjectList> getArrayRefs() {
        return arrayRefs;
    }

    public ArrayList<ValueRecord> getFieldRefs() {
        return fieldRefs;
    }

    public ClassLoaderRef getClassLoaderRef() {
        return classLoaderRef;
    }

    @Override
    public boolean isDetached() {
        // Returns true as soon as any outgoing reference is found: a loader id other than -1, a
        // non-null object static value other than -1, or a constant or interface ref other than
        // -1. In this code, -1 stands for no reference.
        if (classLoaderRef != null && classLoaderRef.getObjectId().longValue() != -1L) {
            return true;
        }
        int i = 0;

        ArrayList<Field2> staticFields = getInfo().getStaticFields();
        if (staticFields == null) {
            // Without a field list, any stored value counts.
            return data != null && data.size() > 0;
        }
        for (Field2 f : staticFields) {
            if (f.isObjectType()) {
                if (data.get(i) != null && (Long) data.get(i) != -1L) {
                    return true;
                }
            }
            ++i;
        }
        for (ValueRecord r : fieldRefs) {
            if ((r.getObjectId()).longValue() != -1L) {
                return true;
            }
        }
        for (ObjectList r : arrayRefs) {
            if ((r.getObjectId()).longValue() != -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Labels a reference by its kind. For STATIC_FIELD, the key's index selects the static field,
     * which is shown in HTML with its verbose signature; kinds not listed give null.
     */
    @Override
    public String describe(EntryKey key) {
        ReferenceType type = key.getType();
        switch (type) {
            case STATIC_FIELD:
                ArrayList<Field2> fields = getInfo().getStaticFields();
                if (fields == null) {
                    return "class reference";
                }
                Field2 f = fields.get(key.getIndex());
                return "<html>static " + SignatureParser.getVerbose(f.getSignature()) + " <b>" + f.getName() + "</b>";
            case CONSTANT:
                return "constant";
            case CLASS_LOADER:
                return "classloader";
            case SUPERCLASS:
                return "superclass";
            case INTERFACES:
                return "implemented interface";
        }
        return null;
    }

    /**
     * Works like describe, but builds a new ReferenceSet whose text names this class; the
     * {name:bold} parts are markup for the display, and the flag is not read.
     */
    @Override
    public ReferenceSet getReferencesList(EntryKey key, boolean ignored) {
        ReferenceType type = key.getType();

        switch (type) {
            case STATIC_FIELD:
                ArrayList<Field2> fields = getInfo().getStaticFields();
                if (fields == null) {
                    return new ReferenceSet(ReferenceType.STATIC_FIELD.toString(), "static field of " + describeClass());
                }
                Field2 f = fields.get(key.getIndex());
                return new ReferenceSet(f.getName(), "static {" + f.getName() + ":bold} of " + describeClass());

            case CONSTANT:
                return new ReferenceSet(ReferenceType.CONSTANT.toString(), "constant of " + describeClass());

            case CLASS_LOADER:
                return new ReferenceSet(ReferenceType.CLASS_LOADER.toString(), "classloader " + describeClass());

            case SUPERCLASS:
                return new ReferenceSet(ReferenceType.SUPERCLASS.toString(), "superclass " + describeClass());

            case INTERFACES:
                return new ReferenceSet(ReferenceType.INTERFACES.toString(), "implements interface " + describeClass());

            default:
                return null;
        }
    }

    /**
     * Covers the same kinds as getReferencesList but without the class name, reusing the shared
     * static sets except for named static fields; neither flag is read.
     */
    @Override
    public ReferenceSet getReferencesFiltered(EntryKey key, boolean full, boolean useDominators) {
        ReferenceType type = key.getType();
        switch (type) {
            case STATIC_FIELD:
                ArrayList<Field2> fields = getInfo().getStaticFields();
                if (fields == null) {
                    return staticFieldKey;

                }
                String name = fields.get(key.getIndex()).getName();
                return new ReferenceSet(name, "static {" + name + ":bold}");

            case CONSTANT:
                return constantKey;

            case CLASS_LOADER:
                return classLoaderKey;

            case SUPERCLASS:
                return superclassKey;

            case INTERFACES:
                return interfaceKey;
        }
        return null;
    }

    private String describeClass() {
        return "class " + getInfo().getElementName();
    }

    @Override
    public String describeWith(boolean full) {
        return "class {" + getInfo().getElementName() + ":bold}";
    }

    /**
     * The reference lists are new, so adding to or removing from them leaves this dump unchanged,
     * but their elements are the same ObjectRef instances; the loader gets a fresh ClassLoaderRef
     * with the same id.
     */
    @Override
    public Object clone() {
        ClassDump result = (ClassDump) super.clone();
        result.fieldRefs = new ArrayList<ValueRecord>(fieldRefs);
        result.arrayRefs = new ArrayList<ObjectList>(arrayRefs);
        result.classLoaderRef = new ClassLoaderRef(classLoaderRef.getObjectId());
        return result;
    }

    /**
     * Pads the list with nulls up to the static field count and stores it back in data, so the
     * index loops below can read one slot per field.
     */
    @Override
    public ArrayList<Object> getData() {
        ArrayList<Object> result = super.getData();
        if (result == null) {
            result = new ArrayList<Object>();
        }
        ArrayList<Field2> staticFields = getInfo().getStaticFields();
        if (staticFields != null) {
            while (result.size() < staticFields.size()) {
                result.add(null);
            }
        }
        data = result;
        return result;
    }

    /**
     * In compact mode the visitor first gets the value count, then one entry per non-null id.
     * Otherwise it gets -1, then the object static values, the constants, the interfaces and, in
     * every case, the class loader id.
     */
    public void visitReferences(RecordVisitor visitor) throws IOException {

        ArrayList<Object> data = getData();
        try {
            ArrayList<Field2> staticFields = getInfo().getStaticFields();
            if (staticFields == null) {
                visitor.writeValue(this, data.size());
                for (int i = 0; i < data.size(); i++) {
                    Long l = (Long) data.get(i);
                    if (l != null) {
                        visitor.writeEntry(this, l.longValue(), false, -1);
                    }
                }
            }
            else {
                visitor.writeValue(this, -1);
                for (int i = 0; i < staticFields.size(); i++) {
                    if (staticFields.get(i).isObjectType()) {
                        Long l = (Long) data.get(i);
                        if (l != null) {
                            visitor.writeEntry(this, l.longValue(), false, -1);
                        }
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    ObjectRef ref = getFieldRefs().get(i);
                    if (ref != null && ref.getObjectId() != null) {
                        visitor.writeEntry(this, ref.getObjectId().longValue(), false, -1);
                    }
                }
                for (int i = 0; i < getArrayRefs().size(); i++) {
                    ObjectRef ref = getArrayRefs().get(i);
                    if (ref != null && ref.getObjectId() != null) {

                        visitor.writeEntry(this, ref.getObjectId().longValue(), false, -1);
                    }
                }
                visitor.writeEntry(this, getClassLoaderRef().getObjectId().longValue(), false, -1);
            }
        }
        catch (IndexOutOfBoundsException exc) {
            // An index error is logged and ends the visit, and entries already passed to the
            // visitor stay written.
            System.err.println("ClassDump.visitReferences: " + exc);
        }
    }

    /**
     * Each slot holding objectId yields a MonitorRecord carrying the reference kind and the slot
     * index; for example, a match in the third static field gives STATIC_FIELD with index 2.
     */
    public void addReferencesTo(long objectId, Collection<MonitorRecord> out) {
        try {
            ArrayList<Object> data = getData();
            ArrayList<Field2> staticFields = getInfo().getStaticFields();
            if (staticFields == null) {
                for (int i = 0; i < data.size(); i++) {
                    // In compact mode the slot index is not passed on, so every match is reported
                    // with index 0.
                    if ((Long) data.get(i) == objectId) {
                        out.add(new MonitorRecord(ReferenceType.STATIC_FIELD, this.objectId, 0L, 0, this));
                    }
                }
            }
            else {
                for (int i = 0; i < staticFields.size(); i++) {
                    // Comparing a boxed Long with a long unboxes it, so null entries are skipped
                    // before the comparison.
                    if (staticFields.get(i).isObjectType() && data.get(i) != null && (Long) data.get(i) == objectId) {
                        out.add(new MonitorRecord(ReferenceType.STATIC_FIELD, this.objectId, 0L, i, this));
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    ObjectRef ref = getFieldRefs().get(i);
                    if (ref != null && ref.getObjectId() == objectId) {
                        out.add(new MonitorRecord(ReferenceType.CONSTANT, this.objectId, 0L, i, this));
                    }
                }
                for (int i = 0; i < getArrayRefs().size(); i++) {
                    ObjectRef ref = getArrayRefs().get(i);
                    if (ref != null && ref.getObjectId() == objectId) {
                        out.add(new MonitorRecord(ReferenceType.INTERFACES, this.objectId, 0L, i, this));
                    }
                }
                if (getClassLoaderRef() != null && getClassLoaderRef().getObjectId() == objectId) {
                    out.add(new MonitorRecord(ReferenceType.CLASS_LOADER, this.objectId, 0L, 0, this));
                }
                // Superclass references are not stored in this dump; the superclass's own dump is
                // looked up and its id compared instead.
                if (getInfo().getSuperclass() != null) {
                    ClassDump dump = (ClassDump) reader.getContext().getObjectMap().get(getInfo().getSuperclass());
                    if (dump != null && dump.getObjectId() == objectId) {
                        out.add(new MonitorRecord(ReferenceType.SUPERCLASS, this.objectId, 0L, 0, this));
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException exc) {
            System.err.println("ClassDump.addReferencesTo: " + exc);
        }
    }

    /**
     * Every class dump is treated as possibly referenced.
     */
    @Override
    public boolean hasReferrers() {
        return true;
    }

    /**
     * Replaces objectId2 and each stored address with its index from lookupAddressIndex; primitive
     * static values are left as they are.
     */
    public HeapItem updateToIndex(HeapAnalysisSession session) throws IOException {

        objectId2 = session.lookupAddressIndex(objectId2);

        try {
            ArrayList<Object> data = getData();
            ArrayList<Field2> staticFields = getInfo().getStaticFields();

            if (staticFields == null) {
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        data.set(i, (long) session.lookupAddressIndex((Long) data.get(i)));
                    }
                }
            }
            else {
                for (int i = 0; i < staticFields.size(); i++) {
                    if (staticFields.get(i).isObjectType()) {
                        data.set(i, (long) session.lookupAddressIndex((Long) data.get(i)));
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    ObjectRef ref = getFieldRefs().get(i);
                    if (ref != null) {
                        ref.setObjectId(session.lookupAddressIndex(ref.getObjectId()));
                    }
                }
                for (int i = 0; i < getArrayRefs().size(); i++) {
                    ObjectRef ref = getArrayRefs().get(i);
                    if (ref != null) {
                        ref.setObjectId(session.lookupAddressIndex(ref.getObjectId()));
                    }
                }
                if (getClassLoaderRef() != null) {
                    getClassLoaderRef().setObjectId(session.lookupAddressIndex(getClassLoaderRef().getObjectId()));
                }
            }
        }
        catch (IndexOutOfBoundsException exc) {
            // An index error stops the remapping partway and is only logged, so some ids may be
            // converted while others are not.
            System.err.println("ClassDump.updateToIndex: " + exc);
        }
        return this;
    }

}
