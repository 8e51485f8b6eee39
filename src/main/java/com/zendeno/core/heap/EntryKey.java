/*
 * Identifies one reference by a reference type, an object id, an extra id and an index, and turns
 * it into labels, lookup keys and resolved classes. Class and field data come from a ClassData
 * lookup by object id, while thread and method names come from maps keyed by object id and extra.
 * describe builds a styled label through buildDescription and caches it once a class lookup is
 * supplied. Instances are mutable and reusable through set and copyFrom, and equality covers all
 * four components.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntryKey {
    private ReferenceType type;
    protected Long objectId;
    /**
     * Looked up in the method map by describeMethod for frame, JNI-local and thread-object
     * references; other types use it only in equals and hashCode.
     */
    private Long extra;
    /**
     * For field references, the position of the field in the class's static-field or all-field
     * list.
     */
    private int index;

    /**
     * Label from the first describe call made with a class lookup; it takes no part in equals or
     * hashCode.
     */
    private ReferenceSet cachedLabel;

    public EntryKey() {
    }

    public EntryKey(ReferenceType type, int index) {
        this.index = index;
        this.type = type;
    }

    public EntryKey(ReferenceType type, Long objectId, Long extra, int index) {
        this.type = type;
        this.objectId = objectId;
        this.extra = extra;
        this.index = index;
    }

    /**
     * Mutates and returns this so one instance can be reused; since hashCode uses all four fields,
     * a key must not be changed while it sits in a hash-based collection.
     */
    public EntryKey set(ReferenceType type, Long objectId, Long extra, int index) {
        this.type = type;
        this.objectId = objectId;
        this.index = index;
        this.extra = extra;
        return this;
    }

    public EntryKey copyFrom(EntryKey entryKey) {
        return set(entryKey.getType(), entryKey.getObjectId(), entryKey.getExtra(), entryKey.getIndex());
    }

    public ReferenceType getType() {
        return type;
    }

    public Long getObjectId() {
        return objectId;
    }

    public int getIndex() {
        return index;
    }

    public Long getExtra() {
        return extra;
    }

    public boolean isValueType() {
        return getType().isRoot();
    }

    public boolean isInstances() {
        return getType() == ReferenceType.INSTANCES;
    }

    public ReferenceSet describe(ObjectLookup<ClassData> classesById,
                                 Map<Long, MethodEntry> methodMetaData,
                                 Map<Long, ThreadDetails> threadDetails) {
        // Labels built without a class lookup are returned uncached, as they would show "<unknown
        // class>"; the first call with a lookup fixes the cached label, which later calls return
        // whatever maps they pass.
        ReferenceSet label = cachedLabel;
        if (label == null) {
            label = buildDescription(classesById, methodMetaData, threadDetails);
            if (classesById != null) {
                cachedLabel = label;
            } else {
                return label;
            }
        }
        return cachedLabel;
    }

    @Override
    public String toString() {
        // Passes no maps, so it reuses a cached label if one exists and otherwise builds an
        // uncached one with class names shown as "<unknown class>" and thread and method parts
        // left empty.
        return describe(null, null, null).getLabel();
    }

    public ClassData resolveObject(ObjectLookup<ClassData> classesById) {
        // Class-level types resolve to the class at objectId; types outside the listed cases
        // return null.
        switch (getType()) {
            case CONSTANT:
            case STATIC_FIELD:
            case CLASS_ARRAY_CONTENT:
            case INSTANCES:
            case CLASS_LOADER:
            case INTERFACES:
            case SUPERCLASS: {
                ClassData info = classesById.get(objectId);
                return info;
            }
            // Returns the class that declares the field at index, so an inherited field resolves
            // to its superclass; a null id or unknown class gives null.
            case INSTANCE_FIELD: {
                ClassData clsInfo = objectId == null ? null : classesById.get(objectId);
                if (clsInfo == null) return null;
                ArrayList<Field2> allFields = clsInfo.getAllFields();
                if (allFields != null) {
                    return allFields.get(index).getDefiningClass();
                } else {
                    // fields not known -> fall back to the class itself
                    return clsInfo;
                }
            }
        }
        return null;
    }

    public boolean matches(EntryKey nodeReference) {
        // Only class-level types can match and extra is ignored, so references of other types
        // never match even with equal fields.
        return type.isClassLevel() && type == nodeReference.type &&
                objectId.equals(nodeReference.objectId) && index == nodeReference.index;
    }

    private ReferenceSet buildDescription(ObjectLookup<ClassData> classesById,
                                          Map<Long, MethodEntry> methodMetaData,
                                          Map<Long, ThreadDetails> threadDetails) {
        // Collection references get a plain label "<type> of <class>" and a description with the
        // type wrapped in bold markup.
        if (type.isCollectionReference()) {
            String ofClassName = " of " + describeClassName(objectId, classesById);
            return new ReferenceSet(type + ofClassName, '{' + type.toString() +":bold}" + ofClassName);
        }

        switch (type) {
            case CONSTANT: {
                return labelWith(describeClassName(objectId, classesById));
            }
            case STATIC_FIELD: {
                return describeField(objectId, index, true, classesById);
            }
            case CLASS_LOADER:
            case INTERFACES:
            case SUPERCLASS:
                    return labelWith("of " + describeClassName(objectId, classesById));
            case INSTANCE_FIELD: {
                return describeField(objectId, index, false, classesById);
            }
            case JNI_LOCAL:
            case JAVA_FRAME:
            case THREAD_OBJECT: {
                return labelWith(describeLocation(methodMetaData, threadDetails));
            }
            case NATIVE_STACK:
            case THREAD_BLOCK:
                return labelWith(describeOwnerThread(threadDetails));
        }
        // Types not handled above use the type's own descriptor.
        return type.getDescriptor();
    }

    private String describeLocation(Map<Long, MethodEntry> methodMetaData, Map<Long, ThreadDetails> threadDetails) {
        // A zero id leaves out the thread part: thread "main" with method text m gives "of main in
        // m", while id 0 gives "in m".
        String name = (objectId != 0L ? "of " : "") + describeThreadName(objectId, threadDetails);
        String methodName = describeMethod(extra, methodMetaData);

        if (name.length() > 0 && methodName.length() > 0) name += " ";
        if (methodName.length() > 0) name += "in ";
        name += methodName;
        return name;
    }

    private String describeOwnerThread(Map<Long, ThreadDetails> threadDetails) {
        String name = (objectId != 0L ? "of " : "") + describeThreadName(objectId, threadDetails);
        return name;
    }

    private ReferenceSet labelWith(String details) {
        // Non-empty details follow the type text after one space.
        return new ReferenceSet(type.toString() + (details.length() > 0 ? " " + details : ""));
    }

    private String describeClassName(Long objectId, ObjectLookup<ClassData> classesById) {
        // Unknown class both when no lookup is given and when the id is missing from it.
        final ClassData classInfo = classesById == null ? null : classesById.get(objectId);
        String name = classInfo == null ? "<unknown class>" : classInfo.getName();
        return name;
    }

    public NamedReferenceClass toKey(ObjectLookup<ClassData> classesById) {
        // For a resolvable field the key uses the declaring class's address and the field name, so
        // the same field reached through different subclasses gives equal keys; otherwise it keys
        // on type and objectId.
        if ((type == ReferenceType.STATIC_FIELD || type == ReferenceType.INSTANCE_FIELD)) {
            ClassData classInfo = classesById == null ? null : classesById.get(objectId);
            if (classInfo != null) {
                List<Field2> fields = type == ReferenceType.STATIC_FIELD ? classInfo.getStaticFields() : classInfo.getAllFields();
                if (fields != null && index >= 0 && index < fields.size()) {
                    Field2 field = fields.get(index);
                    return new NamedReferenceClass(type, field.getDefiningClass().getAddress(), field.getName());
                }
            }
        }
        return new NamedReferenceClass(type, objectId);
    }

    private ReferenceSet describeField(Long objectId, int index, boolean isStaticField, ObjectLookup<ClassData> classesById) {
        ClassData classInfo = classesById == null ? null : classesById.get(objectId);
        if (classInfo == null) return new ReferenceSet("<unknown class>");

        final List<Field2> fields = isStaticField ? classInfo.getStaticFields() : classInfo.getAllFields();
        // Without field metadata only the class is named: "class reference of X" for statics,
        // "reference of X" otherwise.
        if (fields == null) {
            return new ReferenceSet((isStaticField ? "class " : "") + "reference of " + classInfo.getName());
        }

        // An index outside the list falls through to "<unknown field>" with the class name.
        if (index >= 0 && index < fields.size()) {
            Field2 field = fields.get(index);
            StringBuffer label = new StringBuffer();
            StringBuffer description = new StringBuffer();
            // The label gets plain text while the description gets the same text with the field
            // name in bold markup.
            appendPart(type.toString(), label, description, null);
            appendPart(" ", label, description, null);
            appendPart(field.getName(), label, description, "bold");
            appendPart(" of ", label, description, null);
            appendPart(classInfo.getName(), label, description, null);

            ClassData definingClass = field.getDefiningClass();
            // The field is inherited when its declaring class's address differs from objectId, and
            // then a styled note naming that class is appended.
            if (!objectId.equals(definingClass.getAddress())) {
                // field was inherited.
                appendPart(" ", label, description, null);
                appendPart("(declared by " + definingClass.getName() + ")", label, description, "f:(128,128,128)");
            }
            return new ReferenceSet(label.toString(), description.toString());
        }
        return new ReferenceSet("<unknown field>" + "  of " + classInfo.getName());
    }

    /**
     * Styled parts are wrapped as {part:style} in the description only; part "count" with style
     * "bold" adds "count" to the label and "{count:bold}" to the description.
     */
    private void appendPart(String part, StringBuffer label, StringBuffer description, String style) {
        label.append(part);
        if (style != null) description.append('{');
        description.append(part);
        if (style != null) {
            description.append(':');
            description.append(style);
            description.append('}');
        }
    }

    private static String describeMethod(Long extra, Map<Long, MethodEntry> methodMetaData) {
        // Empty text when the id is null or 0, no map is given, or the id is unknown; otherwise
        // "Owner.name" followed by the argument text SignatureParser derives from the signature,
        // with the owner part left out when absent.
        if (extra == null || extra == 0L || methodMetaData == null) return "";
        final MethodEntry methodEntry = methodMetaData.get(extra);
        if (methodEntry == null) return "";
        String name = (methodEntry.getOwner() == null ? "" : methodEntry.getOwner().getName() + '.') +
                methodEntry.getMethodName() + SignatureParser.getVerboseArguments(methodEntry.getMethodSignature());
        return name;
    }

    private static String describeThreadName(Long objectId, Map<Long, ThreadDetails> threadDetails) {
        // An id missing from the map shows as "<system thread>", while a null or 0 id or no map
        // gives empty text.
        if (objectId == null || objectId == 0L || threadDetails == null) return "";
        ThreadDetails details = threadDetails.get(objectId);
        return details == null ? "<system thread>" : details.getThreadName();
    }

    public boolean isObjectReference() {
        // The same eight types for which resolveObject looks up a class.
        return type == ReferenceType.INSTANCE_FIELD || type == ReferenceType.CLASS_ARRAY_CONTENT ||
                type == ReferenceType.CONSTANT || type == ReferenceType.STATIC_FIELD || type == ReferenceType.INSTANCES ||
                type == ReferenceType.CLASS_LOADER || type == ReferenceType.SUPERCLASS || type == ReferenceType.INTERFACES;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain EntryKey.
        if (o == null || o.getClass() != getClass()) return false;

        EntryKey that = (EntryKey) o;

        if (index != that.index) return false;
        if (type != that.type) return false;

        if (extra != null ? !extra.equals(that.extra) : that.extra != null) return false;
        if (objectId != null ? !objectId.equals(that.objectId) : that.objectId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with 29 as multiplier; cachedLabel is left out,
        // so caching never changes the hash.
        int result = type.hashCode();
        result = 29 * result + (objectId != null ? objectId.hashCode() : 0);
        result = 29 * result + (extra != null ? extra.hashCode() : 0);
        result = 29 * result + index;
        return result;
    }
}
