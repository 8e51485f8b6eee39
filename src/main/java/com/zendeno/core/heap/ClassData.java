/*
 * Describes one class from a heap snapshot: its name, package, counts, sizes, static and instance
 * field lists, and superclass. It is filled by read() from a DataReader, or built for a primitive
 * array type from a HeapValueType. Array classes are recognised by a leading '[' in the name, and
 * the letters after it give the element type; getTypeKind derives every type decision from that
 * name. Superclass links are resolved lazily by id through the ObjectLookup cache, and
 * getAllFields, getFieldCount and fieldIndex build and cache their results from that chain. A
 * separate collection of instance group ids and a ClassSummary layout are saved and restored
 * through writeTo and readFrom.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.util.Disposable;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.intcollection.FileIntCollection;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassData implements SnapshotSerializable, ClassDescriptor, Disposable {
    protected long address;
    protected String name;
    private String packageName;
    protected ArrayList<Field2> staticFields;
    protected ArrayList<Field2> instanceFields;
    /**
     * Id of the superclass, looked up in cache by getSuperclass; null or 0 means there is none.
     */
    private Long superclassId;
    private boolean hasFieldDataFlag;
    protected boolean hasFieldData;
    private ComponentType kind;
    /**
     * Resolves superclassId to a ClassData. Only the ObjectLookup constructor sets it, so
     * getSuperclass needs that constructor whenever a nonzero superclassId is present.
     */
    private ObjectLookup<ClassData> cache;
    private ClassData superclass;
    private ArrayList<Field2> allFields;
    /**
     * Maps each position in getAllFields to its index among object-typed fields, or to -1; built
     * once, on the first fieldIndex call.
     */
    private int[] fieldIndexes;
    private Long instanceCount;
    private Long arrayCount;
    private Long retainedSize;
    /**
     * Set only when packageName exists; classes without a package return name directly and cache
     * nothing.
     */
    private String cachedDescription;
    private int instanceSize;
    private int totalSize;
    protected ClassSummary layout;

    protected boolean isClassObject;

    /**
     * Group ids added by addInstance. It is null until the first add, or until a readFrom that
     * finds a stored collection, and null again after flush.
     */
    private IntCollection extraData;
    /**
     * -1 marks the count as not yet computed by getFieldCount.
     */
    private int fieldCount = -1;

    /**
     * Builds a synthetic entry for a one-dimensional array type; for example, INT_ARRAY gets the
     * name "[I" and the type's code as its address.
     */
    public ClassData(HeapValueType type) {
        this.name = formatType(type);
        this.address = type.getCode();
        layout = new ClassSummary(type, 0L);
    }

    public ClassData(ObjectLookup<ClassData> cache) {
        this.cache = cache;
    }

    public ClassData() {
    }

    protected ClassData(ClassData clone) {
        name = clone.name;
        address = clone.address;
    }

    /**
     * Creates the collection from the store on the first call only, so later calls append to the
     * same collection.
     */
    public void addInstance(int group, IntFileStore type) {
        if (extraData == null) {
            extraData = type.createCollection();
        }

        extraData.add(group);
    }

    /**
     * Consumes what writeTo wrote for a class without an instance collection: the false flag, then
     * the layout header. A true flag cannot be skipped here.
     */
    public static void skipData(DataInput in) throws IOException {
        if (in.readBoolean()) {
            throw new IOException("can only skip empty lists");
        }
        ClassSummary.skipHeader(in);
    }

    /**
     * Reads what writeTo wrote: a presence flag, the collection when the flag is true, then the
     * ClassSummary; the order must match writeTo.
     */
    public void readFrom(DataInput in, HeapAnalysisSession session, IntFileStore kind) throws IOException {
        if (in.readBoolean()) {
            extraData = kind.readCollection(in);
        }
        layout = new ClassSummary(in, session);
    }

    public void writeTo(DataOutput out, HeapAnalysisSession session) throws IOException {
        if (extraData == null) {
            out.writeBoolean(false);
        }
        else {
            // The cast below requires the stored collection to be a FileIntCollection.
            out.writeBoolean(true);
            ((FileIntCollection) extraData).writeTo(out);
        }
        layout.write(out, session);
    }

    public IntCollection getInstances() {
        return extraData;
    }

    private String formatType(HeapValueType type) {
        return "[" + getTypeName(type);
    }

    /**
     * The name comparison is reached only for array kinds, because formatType throws for the two
     * class kinds. It matches one-dimensional primitive array names such as "[I" and the synthetic
     * object array name "[L<class>".
     */
    public boolean isInstantiable() {
        HeapValueType type = getTypeKind();
        return type == HeapValueType.INSTANCE_OF_CLASS || type == HeapValueType.CONCRETE_CLASS
               || formatType(type).equals(name);
    }

    /**
     * Gives the one-letter descriptor for each primitive array kind; any non-array kind throws.
     */
    private String getTypeName(HeapValueType type) {
        switch (type) {
            case BOOLEAN_ARRAY:
                return "Z";
            case CHAR_ARRAY:
                return "C";
            case BYTE_ARRAY:
                return "B";
            case LONG_ARRAY:
                return "J";
            case SHORT_ARRAY:
                return "S";
            case INT_ARRAY:
                return "I";
            case FLOAT_ARRAY:
                return "F";
            case DOUBLE_ARRAY:
                return "D";
            case OBJECT_ARRAY:
                return "L<class>";
            default:
                throw new RuntimeException("unknown type " + type);
        }
    }

    public long getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * Combines package and name; for example, package "a.b" and name "Node" give "a.b [Node]".
     */
    public String getDisplayName() {
        if (cachedDescription == null) {
            if (packageName == null) {
                return name;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(packageName);
            sb.append(" [");
            sb.append(name);
            sb.append("]");
            cachedDescription = sb.toString();
        }
        return cachedDescription;
    }


    public String getPackageName() {
        return packageName;
    }

    /**
     * Resolves the superclass at most once per instance; if the cache returns null, the lookup is
     * repeated on the next call.
     */
    public ClassData getSuperclass() {
        if (superclass == null && superclassId != null && superclassId != 0L) {
            this.superclass = cache.get(superclassId);
        }
        return this.superclass;
    }

    public boolean hasFieldDataFlag() {
        return hasFieldDataFlag;
    }

    public Long getSuperclassId() {
        return superclassId;
    }

    public ComponentType getKind() {
        return kind;
    }

    public Long getInstanceCount() {
        return instanceCount;
    }

    public Long getArrayCount() {
        return arrayCount;
    }

    public Long getRetainedSize() {
        return retainedSize;
    }

    public boolean isHasFieldData() {
        return hasFieldData;
    }

    /**
     * Only exact name matches count, so a subclass of one of these collection classes returns
     * false; every map name listed in isMap counts too.
     */
    public boolean isCollection() {
        return name.equals("java.util.ArrayList") || name.equals("java.util.LinkedList")
               || name.equals("java.util.HashSet") || name.equals("java.util.LinkedHashSet")
               || name.equals("java.util.TreeSet") || name.equals("java.util.Vector") || isMap();
    }

    public boolean isMap() {
        return name.equals("java.util.HashMap") || name.equals("java.util.TreeMap")
               || name.equals("java.util.Hashtable") || name.equals("java.util.LinkedHashMap")
               || name.equals("java.util.Properties") || name.equals("java.util.WeakHashMap");
    }

    /**
     * Equality and hashCode both use only the address, so two entries with the same address are
     * equal whatever their names.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ClassData) {
            return ((ClassData) obj).getAddress() == address;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit address into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        return (int) (address ^ (address >>> 32));
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader in, int version) throws IOException {

        // Fields are read in a fixed order that the writer of the stream must follow: address,
        // name, optional package, size, kind, three counts, and then the field lists only when
        // hasFieldData is true.
        this.address = in.readCompactLong();
        // Internal names use '/', so "java/lang/String" becomes "java.lang.String"; interning lets
        // many entries share one string.
        this.name = (in.readUTF()).replace('/', '.').intern();
        // Must follow the name assignment, because the flag is derived from name.
        initClassFlag();
        if (in.readBoolean()) {
            this.packageName = in.readUTF().intern();
        }
        instanceSize = in.readInt();
        kind = ComponentType.fromId(in.readInt());
        instanceCount = in.readCompactLong();
        arrayCount = in.readCompactLong();
        retainedSize = in.readCompactLong();
        hasFieldData = in.readBoolean();

        if (hasFieldData) {
            int length = in.readInt();
            staticFields = new ArrayList<Field2>();
            for (int i = 0; i < length; ++i) {
                Field2 field = new Field2(this);
                field.read(in, version);
                staticFields.add(field);
            }
            length = in.readInt();
            instanceFields = new ArrayList<Field2>();
            for (int i = 0; i < length; ++i) {
                Field2 field = new Field2(this);
                field.read(in, version);
                instanceFields.add(field);
            }

            // superclassId and hasFieldDataFlag are read only together with the field lists;
            // without field data they keep their previous values (null and false on a new
            // instance).
            this.superclassId = in.readCompactLong();
            hasFieldDataFlag = in.readBoolean();
        }
        // Built last, because getTypeKind depends on the name read above.
        this.layout = new ClassSummary(getTypeKind(), address);
    }

    public boolean isClassObjectFlag() {
        return isClassObject;
    }

    /**
     * Counts the leading '[' characters, and more than one means an array of arrays, reported as
     * OBJECT_ARRAY. For example, "[[I" gives OBJECT_ARRAY and "[I" gives INT_ARRAY, while a name
     * without '[' gives null.
     */
    private static HeapValueType typeFromName(String name) {
        if (name == null || name.length() == 0 || name.charAt(0) != '[') {
            return null;
        }
        int i;
        for (i = 0; name.charAt(i) == '['; ++i) {
        }
        if (i > 1) {
            return HeapValueType.OBJECT_ARRAY;
        }
        char type = name.charAt(i);
        return typeFromChar(type);
    }

    public HeapValueType getElementType() {
        return typeFromName(name);
    }

    public boolean isArrayClass() {
        return isArrayTypeName(name);
    }

    public static boolean isArrayTypeName(String name) {
        HeapValueType type = typeFromName(name);
        return type != null ? type.isArray() : false;
    }

    /**
     * For "[[I" the element letter 'I' maps to INT_ARRAY, so it returns true, while
     * "[[Ljava.lang.Object" gives false. An unknown letter throws from typeFromChar.
     */
    public boolean isMultiDimPrimitive() {
        if (!name.startsWith("[[")) {
            return false;
        }
        int i;
        for (i = 0; name.charAt(i) == '['; ++i) {
        }
        char type = name.charAt(i);
        return typeFromChar(type) != HeapValueType.OBJECT_ARRAY;
    }

    private static HeapValueType typeFromChar(char type) {
        switch (type) {
            case 'D':
                return HeapValueType.DOUBLE_ARRAY;
            case 'J':
                return HeapValueType.LONG_ARRAY;
            case 'S':
                return HeapValueType.SHORT_ARRAY;
            case 'C':
                return HeapValueType.CHAR_ARRAY;
            case 'L':
                return HeapValueType.OBJECT_ARRAY;
            case 'Z':
                return HeapValueType.BOOLEAN_ARRAY;
            case 'B':
                return HeapValueType.BYTE_ARRAY;
            case 'I':
                return HeapValueType.INT_ARRAY;
            case 'F':
                return HeapValueType.FLOAT_ARRAY;
            default:
                throw new RuntimeException("unknown type " + type);
        }
    }

    /**
     * Array names are turned into readable form by getArrayName; other names are returned
     * unchanged.
     */
    public String getElementName() {
        if (name.charAt(0) == '[') {
            return getArrayName();
        }
        return name;
    }

    /**
     * Appends one "[ ]" per leading '[' and then prefixes the element name; for example, "[[I"
     * becomes "int[ ][ ]" and "[Ljava.lang.String" becomes "java.lang.String[ ]".
     */
    public String getArrayName() {
        if (name.charAt(0) != '[') {
            return "<unknown class>[ ]";
        }
        StringBuilder back = new StringBuilder();
        int i;

        for (i = 0; name.charAt(i) == '['; ++i) {
            back.append("[ ]");
        }
        return typeNameAt(i) + back;
    }

    /**
     * Non-array names resolve to CONCRETE_CLASS for java.lang.Class and to INSTANCE_OF_CLASS for
     * everything else.
     */
    public HeapValueType getTypeKind() {

        HeapValueType type = getElementType();
        if (type == null) {
            if (name.equals("java.lang.Class")) {
                return HeapValueType.CONCRETE_CLASS;
            }
            return HeapValueType.INSTANCE_OF_CLASS;
        }
        return type;
    }

    public ClassSummary getLayout() {
        return layout;
    }


    public void setSuperclassId(Long l) {
        superclassId=l;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public void setInstanceSize(int i) {
        instanceSize=i;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public boolean isClassLoader() {
        return isSubclassOf("java.lang.ClassLoader");
    }


    /**
     * Drops only the instance collection; names, fields and sizes stay usable.
     */
    @Override
    public void flush() {
        extraData = null;
    }

    /**
     * Each size is computed only while it is still 0, so a value read from the stream or set by
     * setInstanceSize is kept. The layout's shallow size is updated only for plain instance
     * classes.
     */
    public void computeSizes(int pointerSize) {
        if (instanceSize == 0) {
            int graphExtraSize = computeExtraSize(pointerSize);
            instanceSize = (int) alignSize(graphExtraSize);

            if (layout != null && getTypeKind() == HeapValueType.INSTANCE_OF_CLASS) {
                layout.computeShallowSize(instanceSize);
            }
        }
        if (totalSize == 0) {
            totalSize = computeFieldSize(pointerSize);
        }
    }

    /**
     * Sums instance field sizes up the superclass chain, counting references as 4 bytes, and ends
     * at the topmost class with 4 + pointerSize. For example, with pointerSize 8, fields whose
     * value sizes total 8 over a root class give 8 + 12 = 20, which computeSizes aligns to 24.
     * Arrays and classes without field data give just pointerSize.
     */
    private int computeExtraSize(int pointerSize) {
        if (hasFieldData && getElementType() == null) {
            ClassData superClass = getSuperclass();
            if (superClass == null) {
                return 4 + pointerSize;
            }
            else {
                int fieldSizes = 0;

                // instance fields are sized with a reference size of 4
                for (Field2 f : getInstanceFields()) {
                    fieldSizes += f.getValueSize(4);
                }
                return fieldSizes + superClass.computeExtraSize(pointerSize);
            }
        }
        else {
            return pointerSize;
        }
    }

    /**
     * Adds the static field value sizes and six pointers, then aligns. For example, static sizes
     * totalling 12 with pointerSize 8 give 12 + 48 = 60, rounded to 64.
     */
    private int computeFieldSize(int pointerSize) {
        int size = 0;
        if (hasFieldData) {
            ArrayList<Field2> staticFields = getStaticFields();
            if (staticFields == null) {
                return 320;
            }
            for (Field2 f : staticFields) {
                size += f.getValueSize(pointerSize);
            }
        }
        size += pointerSize * 6;
        return (int) alignSize(size);
    }

    // Rounds the size up to the next multiple of 8.
    public static long alignSize(long size) {
        // For example, 13 % 8 = 5, so the result is 13 + 8 - 5 = 16, while 16 stays 16.
        long align = size % 8L;
        return (align == 0) ? size : (size + 8L - align);
    }

    /**
     * Counts object-typed fields over the whole superclass chain once, then returns the cached
     * count.
     */
    public int getFieldCount() {
        if (fieldCount == -1 && getAllFields() != null) {
            fieldCount = 0;
            for (Field2 f : getAllFields()) {
                if (f.isObjectType()) {
                    ++fieldCount;
                }
            }
        }
        return fieldCount;
    }

    /**
     * Synthetic payload and cumulation classes have no heap instances of their own.
     */
    public boolean isExcluded() {
        return kind == ComponentType.PAYLOAD_CLASS || kind == ComponentType.CUMULATION_CLASS;
    }

    public boolean isIgnoredForRetained() {
        return isExcluded();
    }

    /**
     * Only the NONE and CUMULATION_CLASS kinds qualify, and names under the java. and sun.
     * prefixes are excluded.
     */
    public boolean isUserClass() {
        return (kind == ComponentType.NONE || kind == ComponentType.CUMULATION_CLASS) && !name.startsWith("java.")
               && !name.startsWith("sun.");
    }

    /**
     * Searches inherited fields too. Because getAllFields lists the class's own fields before its
     * superclass's, a field that hides a superclass field of the same name is found first.
     */
    public Field2 findInstanceField(String fieldName) {
        ArrayList<Field2> fields = getAllFields();
        if (fields != null) {
            for (Field2 f : fields) {
                if (f.getName().equals(fieldName)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Searches the staticFields list and returns null when that list was never read.
     */
    public Field2 findStaticField(String fieldName) {
        if (staticFields != null) {
            for (Field2 f : staticFields) {
                if (f.getName().equals(fieldName)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns true for the class itself, then walks up the superclass chain comparing exact names;
     * when no superclass can be resolved, the walk ends with false.
     */
    public boolean isSubclassOf(String className) {
        if (name.equals(className)) {
            return true;
        }
        return getSuperclass() == null ? false : getSuperclass().isSubclassOf(className);
    }

    protected void initClassFlag() {
        isClassObject = name.equals("java.lang.Class");
    }

    /**
     * Never returns null: a missing list is replaced by an empty one, which is then kept in
     * staticFields.
     */
    public ArrayList<Field2> getStaticFields() {
        if (staticFields == null) {
            if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                System.err.println("class data " + name + " has no static fields");
            }
            staticFields = new ArrayList<Field2>();
        }
        return staticFields;
    }

    /**
     * Follows the same rule as getStaticFields: a missing list becomes an empty list that is kept.
     */
    public ArrayList<Field2> getInstanceFields() {
        if (instanceFields == null) {
            if (HeapAnalysisSession.DEBUG_HEAP_DUMP) {
                System.err.println("class data " + name + " has no instance fields");
            }
            instanceFields = new ArrayList<Field2>();
        }
        return instanceFields;
    }

    /**
     * Own instance fields come first, then the superclass's full list, recursively. The result is
     * cached, so later changes to instanceFields or to the superclass are not reflected.
     */
    public ArrayList<Field2> getAllFields() {
        if (allFields == null) {
            allFields = new ArrayList<Field2>(getInstanceFields());
            ClassData data = getSuperclass();
            if (data != null) {
                allFields.addAll(data.getAllFields());
            }
        }
        return allFields;
    }

    /**
     * fieldId is a position in getAllFields. For example, fields [int, Object, long, String] give
     * the table [-1, 0, -1, 1], so fieldIndex(3) returns 1; an id outside the list throws
     * ArrayIndexOutOfBoundsException.
     */
    public int fieldIndex(int fieldId) {
        if (fieldIndexes == null) {
            ArrayList<Field2> all = getAllFields();

            fieldIndexes = new int[all.size()];
            int j = 0;
            for (int i = 0; i < fieldIndexes.length; i++) {
                Field2 f = all.get(i);
                if (f.isObjectType()) {
                    fieldIndexes[i] = j++;
                }
                else {
                    fieldIndexes[i] = -1;
                }
            }
        }
        return fieldIndexes[fieldId];
    }

    /**
     * For 'L' the element class is everything after that letter, taken as it stands.
     */
    private String typeNameAt(int i) {
        switch (name.charAt(i)) {
            case 'D':
                return "double";
            case 'J':
                return "long";
            case 'S':
                return "short";
            case 'C':
                return "char";
            case 'F':
                return "float";
            case 'L':
                return name.substring(i + 1);
            case 'Z':
                return "boolean";
            case 'B':
                return "byte";
            case 'I':
                return "int";
            default:
                throw new RuntimeException("unknown type " + name.charAt(i));
        }
    }

}
