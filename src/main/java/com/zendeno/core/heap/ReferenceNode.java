/*
 * Base class for heap objects that are instances of a class. The constructor marks each node
 * INSTANCE_OF_CLASS. load reads the record header from the session's heap index and then hands
 * field decoding to the subclass's readFields. getData pads the field values to the length of the
 * class's field list. The labelling methods treat entries in two ways. Entries that are not field
 * references are labelled by their type. Field entries look up a Field2 by the entry index in
 * getInfo().getAllFields(), and the text falls back to plain reference when that list is null.
 * describe builds HTML, while the ReferenceSet methods use a brace markup such as {name:bold}.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ReferenceNode extends HeapItem {

    /**
     * A single label object shared by all nodes, returned by getReferencesFiltered when the class
     * has no field list.
     */
    private static final ReferenceSet referenceLabel = new ReferenceSet(
            "reference");

    public ReferenceNode(ObjectLookup<ClassData> decoder,
                         HeapItemClass info) {
        super(decoder, info);
        setKind(HeapValueType.INSTANCE_OF_CLASS);
    }

    /**
     * Called last in load, after the header values are read, so subclasses start decoding at the
     * first field value.
     */
    protected abstract void readFields(RecordVisitor visitor)
            throws IOException;

    /**
     * Starts from the superclass data, or from an empty list, and adds nulls until the list is as
     * long as the field list. For example, 2 values and 5 fields give 3 trailing nulls. A longer
     * list is left as it is. The padded list is stored back into data, so later calls see it.
     */
    @Override
    public ArrayList<Object> getData() {
        ArrayList<Object> valueList = super.getData();
        if (valueList == null) {
            valueList = new ArrayList<>();
        }
        ArrayList<?> fields = getInfo().getAllFields();
        while (fields != null && valueList.size() < fields.size()) {
            valueList.add(null);
        }
        this.data = valueList;
        return valueList;
    }

    /**
     * Each read takes the next value from the heap index, so the order and the conditions decide
     * which header values are read. objectId goes through toLocalAddress, while objectId2 is kept
     * as read. When the id size is at least 41, depth is read only if system classes are hidden,
     * recordSize only if reachableOnly is set, and recordOffset comes from the class's instance
     * size rather than the stream. Otherwise depth, offset and size are all read from the stream.
     */
    @Override
    public void load(HeapAnalysisSession session, HeapAnalysisSession.ScanMode mode,
                     RecordVisitor visitor, boolean shallow, RecordReader.ReadHeader header)
            throws IOException {
        reader = session.getHeapIndex();
        objectId = session.toLocalAddress(reader.readId());
        objectId2 = reader.readId();
        if (session.getIdSize() >= 41) {
            if (session.isHideSystemClasses()) {
                depth = session.getIdForAddress(reader.readId());
            }
            recordOffset = getInfo().getInstanceSize();
            if (session.isReachableOnly()) {
                recordSize = reader.readInt();
            }
        } else {
            depth = session.getIdForAddress(reader.readId());
            recordOffset = reader.readInt();
            recordSize = reader.readInt();
        }
        readFields(visitor);
    }

    @Override
    public String describe(EntryKey entry) {
        // Entries that are not field references show only their type, in bold.
        if (!entry.getType().isFieldReference()) {
            return "<html><b>" + entry.getType() + "</b>";
        }
        ArrayList<?> allFields = getInfo().getAllFields();
        if (allFields != null) {
            // get throws when the entry index is outside the field list, and the cast throws
            // unless the element is a Field2. The text shows the readable signature, then the
            // field name in bold. A grey declared-by note follows when this node's objectId
            // differs from the address of the field's defining class.
            StringBuilder builder = new StringBuilder("<html>");
            Field2 resolvedField = (Field2) allFields
                    .get(entry.getIndex());
            String signature = resolvedField.getSignature();
            builder.append(SignatureParser.getVerbose(signature));
            builder.append(" <b>");
            builder.append(resolvedField.getName());
            builder.append("</b>");
            ClassData definingClass = resolvedField.getDefiningClass();
            if (objectId != definingClass.getAddress()) {
                builder.append(" <font color=\"808080\">(declared by ");
                builder.append(definingClass.getName());
                builder.append("</font>)");
            }
            return builder.toString();
        }
        return "reference";
    }

    /**
     * For a field on a node displayed as Node@1 and declared by class Base, an outgoing call gives
     * {next:bold} of Node@1 {(declared by Base):f:(128,128,128)}, with next as the field name. The
     * declared-by part appears only when outgoing is true and the field's defining class is a
     * different object from getInfo().
     */
    @Override
    public ReferenceSet getReferencesList(EntryKey entry,
                                          boolean outgoing) {
        if (!entry.getType().isFieldReference()) {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append(entry.getType());
            builder.append(":bold} of ");
            builder.append(getDisplayName());
            return new ReferenceSet(entry.getType()
                    .toString(), builder.toString());
        }
        ArrayList<?> allFields = getInfo().getAllFields();
        if (allFields != null) {
            Field2 resolvedField = (Field2) allFields
                    .get(entry.getIndex());
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append(resolvedField.getName());
            builder.append(":bold} of ");
            builder.append(getDisplayName());
            if (outgoing) {
                if (getInfo() != resolvedField
                        .getDefiningClass()) {
                    builder.append(" {(declared by ");
                    builder.append(resolvedField.getDefiningClass()
                            .getName());
                    builder.append(')');
                    builder.append(":f:(128,128,128)}");
                }
            }
            return new ReferenceSet(resolvedField.getName(),
                    builder.toString());
        } else {
            return new ReferenceSet("reference", "reference of "
                    + getDisplayName());
        }
    }

    /**
     * Same lookup as getReferencesList, but without the "of" owner suffix and with a trailing
     * space. When withBraces is true the name is left plain, and when it is false the name is
     * wrapped as {name:bold}. A null field list gives the shared referenceLabel.
     */
    @Override
    public ReferenceSet getReferencesFiltered(EntryKey entry,
                                              boolean withBraces, boolean outgoing) {
        if (!entry.getType().isFieldReference()) {
            StringBuilder builder = new StringBuilder();
            if (withBraces) {
                builder.append(entry.getType());
            } else {
                builder.append("{");
                builder.append(entry.getType());
                builder.append(":bold}");
            }
            builder.append(' ');
            return new ReferenceSet(entry.getType().toString(),
                    builder.toString());
        }
        ArrayList<?> allFields = getInfo().getAllFields();
        if (allFields != null) {
            Field2 resolvedField = (Field2) allFields
                    .get(entry.getIndex());
            StringBuilder builder = new StringBuilder();
            if (withBraces) {
                builder.append(resolvedField.getName());
            } else {
                builder.append("{");
                builder.append(resolvedField.getName());
                builder.append(":bold}");
            }
            if (outgoing) {
                if (getInfo() != resolvedField
                        .getDefiningClass()) {
                    builder.append(" {(declared by ");
                    builder.append(resolvedField.getDefiningClass()
                            .getName());
                    builder.append(')');
                    builder.append(":f:(128,128,128)}");
                }
            }
            builder.append(' ');
            return new ReferenceSet(resolvedField.getName(),
                    builder.toString());
        } else {
            return referenceLabel;
        }
    }

    /**
     * Here the flag works the other way round from getReferencesFiltered: true wraps the display
     * name in bold markup, and false returns it plain.
     */
    @Override
    public String describeWith(boolean writeBraces) {
        if (writeBraces) {
            return "{" + getDisplayName() + ":bold}";
        } else {
            return getDisplayName();
        }
    }

    /**
     * Returns the class that declares the field at the key's index, or this node's own class when
     * there is no field list.
     */
    @Override
    public ClassData getClassDescriptorFor(EntryKey key) {
        ArrayList<?> allFields = getInfo().getAllFields();
        if (allFields != null) {
            return ((Field2) allFields.get(key.getIndex()))
                    .getDefiningClass();
        }
        return getInfo();
    }

}
