/*
 * Holds a call tree in which each node carries a CallTreeNodeItem (method id, line number, value
 * and count) and an array of child nodes that grows on demand. readFrom builds a subtree
 * recursively from a DataReader: tag bytes announce each child, and the node's own item is read
 * only after all of its children. accept walks the tree depth-first with a Visitor, toString uses
 * that walk to print an indented outline, and pruneEmpty drops children whose item has no id.
 * Subclasses can override createData and createChild so that reading, constructing and copying
 * produce their own node and item types.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.protocol.session.SessionBase;
import com.zendeno.core.util.AbstractVisitor;
import com.zendeno.core.util.Visitor;
import com.zendeno.core.util.collections.lists.IdCollection;
import com.zendeno.core.util.collections.lists.IntWorkList;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A node in the call tree. The data of the node is held by a
 * CallTreeNodeItem.
 */
public class CallTreeNode implements Tree {
    /**
     * EMPTY_DATA has a null parent and zero id, value and count, so its isEmpty is true.
     * EMPTY_NODE is a single shared instance: readFrom adds it for every tag 2, and hasEmptyRoot
     * recognizes it by identity.
     */
    public static final CallTreeNodeItem EMPTY_DATA = new CallTreeNodeItem(null);
    public static final CallTreeNode EMPTY_NODE = new CallTreeNode(EMPTY_DATA);
    static public final long VERSION = 1;

    private CallTreeNodeItem data;
    /**
     * Only slots 0 to childCount-1 are live; slots after them can be null or hold old references
     * left by clearChildren or pruneEmpty.
     */
    private CallTreeNode[] children = new CallTreeNode[10];
    private int childCount;

    public CallTreeNode(CallTreeNodeItem data) {
        this.data = data;
    }

    /**
     * Builds the item through createData so that a subclass gets its own item type; value and
     * count start at zero.
     */
    public CallTreeNode(Long id, short lineNumber) {
        data = createData();
        data.setId(id);
        data.setLineNumber(lineNumber);
    }

    public CallTreeNode() {
    }

    public void addChild(CallTreeNode child) {
        ensureCapacity(childCount + 1);
        children[childCount++] = child;
    }

    /**
     * Only resets the counter: the array keeps its old references until addChild overwrites them.
     */
    public void clearChildren() {
        childCount = 0;
    }

    public boolean hasEmptyRoot() {
        return childCount > 0 && children[0] == EMPTY_NODE;
    }

    /**
     * Each child is read in full, including its own children, before the next tag byte, so the
     * stream is a depth-first encoding. The loop ends at a 0 or any negative byte, and a positive
     * tag other than 1 or 2 is consumed without adding anything.
     */
    public void readFrom(DataReader dataReader, AgentConnection connection) throws IOException {
        // 1: a child node follows, 2: an empty node, 0: end of the children
        for (byte b = dataReader.readByte(); b > 0; b = dataReader.readByte()) {
            switch (b) {
            case 1:
                CallTreeNode child = createChild();
                child.readFrom(dataReader, connection);
                addChild(child);
                break;
            case 2:
                addChild(EMPTY_NODE);
                break;
            }
        }

        // The item comes after the children in the stream and replaces any item set by a
        // constructor.
        data = createData();
        data.readFrom(dataReader, connection);
    }

    protected CallTreeNodeItem createData() {
        return new CallTreeNodeItem(this);
    }

    protected CallTreeNode createChild() {
        return new CallTreeNode();
    }

    /**
     * Writes a 1 byte, then each child's own encoding, then a 0 byte, then the item, whose writeTo
     * emits only id and line number.
     */
    public void writeTo(ProfilingDataOutput output) throws IOException {
        output.writeByte((byte)1);
        for (int i = 0; i < childCount; i++) {
            children[i].writeTo(output);
        }
        output.writeByte((byte)0);

        data.writeTo(output);
    }

    public int getChildCount() {
        return childCount;
    }

    public CallTreeNodeItem getData() {
        return data;
    }

    public void setData(CallTreeNodeItem data) {
        this.data = data;
    }

    public CallTreeNode getChild(int index) {
        // Only the upper bound is checked here; a negative index fails in the array access with
        // ArrayIndexOutOfBoundsException.
        if (index >= childCount) {
            throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + index);
        }
        return children[index];
    }

    /**
     * Returns the first child whose line number equals the ref's tag and whose item id equals the
     * ref's object id, or null when no child matches.
     */
    public CallTreeNode findChild(TaggedRef lineRef) {
        for (int i = 0; i < childCount; i++) {
            CallTreeNode child = children[i];
            if (child.getLineNumber() == lineRef.getTag() && lineRef.getObjectId().equals(child.getData().getId())) {
                return child;
            }
        }
        return null;
    }

    /**
     * hasNext reads childCount on each call, so children added during iteration are also visited.
     */
    public Iterator<CallTreeNode> childIterator() {
        return new Iterator<CallTreeNode>() {
            private int index = 0;

            public boolean hasNext() {
                return index != childCount;
            }

            public CallTreeNode nextChild() {
                try {
                    return children[index++];
                } catch (IndexOutOfBoundsException ex) {
                    throw new NoSuchElementException();
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public CallTreeNode next() {
                return nextChild();
            }
        };
    }

    /**
     * Shared iterator with no elements: plain nodes carry no payloads, and subclasses can override
     * getPayloadIterator and getPayloadCount.
     */
    protected static final Iterator<Payload> EMPTY_PAYLOADS = new Iterator<Payload>() {
        public boolean hasNext() {
            return false;
        }

        public Payload nextPayload() {
            return null;
        }

        public void remove() {
        }

        public Payload next() {
            return nextPayload();
        }
    };

    public Iterator<Payload> getPayloadIterator() {
        return EMPTY_PAYLOADS;
    }

    public int getPayloadCount() {
        return 0;
    }

    /**
     * If preVisit returns false, the children and postVisit are skipped for that node. isDone is
     * checked only on entry, so once it turns true every node reached afterwards returns at once.
     */
    public void accept(Visitor<CallTreeNodeItem> visitor) {
        if (visitor.isDone()) return;
        if (visitor.preVisit(getData())) {
            Iterator<CallTreeNode> childIterator = childIterator();
            while (childIterator.hasNext()) {
                childIterator.next().accept(visitor);
            }
            visitor.postVisit(getData());
        }
    }

    public String toString() {
        final StringBuffer s = new StringBuffer();
        // Indents each line by three spaces per level: the root at 0, its children at 3 and its
        // grandchildren at 6.
        accept(new AbstractVisitor<CallTreeNodeItem>() {
            private int depth = 0;
            public boolean enter(CallTreeNodeItem data) {
                for (int i = 0; i < depth; i++) {
                    s.append(" ");
                }
                s.append(data).append("\n");
                depth += 3;
                return true;
            }

            public void leave(CallTreeNodeItem data) {
                depth -= 3;
            }

            public void postVisit(CallTreeNodeItem data) {
                leave(data);
            }

            public boolean preVisit(CallTreeNodeItem data) {
                return enter(data);
            }
        });
        return s.toString();
    }

    public boolean isLeaf() {
        // A childless node whose item has a nonzero id, value or count is not a leaf.
        return getChildCount() == 0 && (data == null || data.isEmpty());
    }

    public Descriptor getDescriptor(Connection connection) {
        // Only works when the connection is a SessionBase; any other Connection makes this cast
        // throw ClassCastException.
        return ((SessionBase)connection).descriptorFor(data.getId());
    }

    public short getLineNumber() {
        return data.getLineNumber();
    }

    public long getValue() {
        return data.getValue();
    }

    public int getCount() {
        return data.getCount();
    }

    public Iterator<Tree> children() {
        return new Iterator<Tree>() {
            private int index = 0;

            public boolean hasNext() {
                return index != childCount;
            }

            public CallTreeNode nextChild() {
                try {
                    return children[index++];
                } catch (IndexOutOfBoundsException ex) {
                    throw new NoSuchElementException();
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public CallTreeNode next() {
                return nextChild();
            }
        };
    }

    public Iterator<Tree> iterator() {
        return children();
    }

    /**
     * Larger values sort first: a node of value 5 compared with a value of 3 gives -1.
     */
    public int compareValue(ProfilingValue profilingValue) {
        long value = profilingValue.getValue();
        return getValue() < value? 1: getValue() > value? -1: 0;
    }

    /**
     * Grows by half plus one, for example 10 to 16 and 16 to 25, or straight to the requested
     * capacity when that is larger; only the live slots are copied.
     */
    void ensureCapacity(int capacity) {
        final int oldCap = children.length;
        if (capacity > oldCap) {
            Object[] oldData = children;
            int newCap = (oldCap * 3) / 2 + 1;
            if (newCap < capacity) {
                newCap = capacity;
            }
            children = new CallTreeNode[newCap];
            System.arraycopy(oldData, 0, children, 0, childCount);
        }
    }

    /**
     * Removes in place every child whose item id is null or 0 and keeps null children and children
     * without an item. After a removal i is not advanced, because the next child has moved into
     * slot i. Example: ids [7, 0, 0, 9] keep 7, remove 0 twice at slot 1 and leave [7, 9].
     */
    public void pruneEmpty() {
        for (int i = 0; i < childCount;) {
            CallTreeNode node = children[i];
            if (node != null) {
                final CallTreeNodeItem d = node.getData();
                if (d != null) {
                    if (d.getId() == null || d.getId() == 0L) {
                        if (childCount - i - 1 > 0) {
                            System.arraycopy(children, i + 1, children, i, childCount - i - 1);
                            children[childCount - 1] = null;
                        }
                        childCount--;
                        continue;
                    }
                }
            }
            i++;
        }
    }

    public int compareTo(Object o) {
        return compareValue((ProfilingValue)o);
    }

    /**
     * Holds a node's method id, line number, accumulated value (printed as microseconds by
     * toString), call count and a link back to the node that owns it.
     */
    public static class CallTreeNodeItem implements Cloneable, Comparable {
        private Long id;
        private short lineNumber;
        private long value;
        private int count;
        private CallTreeNode parent;

        public CallTreeNodeItem(CallTreeNode parent) {
            this.parent = parent;
        }

        protected CallTreeNodeItem(CallTreeNode parent, Long id, short lineNumber) {
            this.parent = parent;
            this.id = id;
            this.lineNumber = lineNumber;
        }

        protected CallTreeNodeItem(CallTreeNode parent, long value, int count) {
            this.parent = parent;
            this.value = value;
            this.count = count;
        }

        public CallTreeNode getParent() {
            return parent;
        }

        public Long getId() {
            return id;
        }

        public short getLineNumber() {
            return lineNumber;
        }

        public void setLineNumber(short lineNumber) {
            this.lineNumber = lineNumber;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String toString() {
            return "id: " + getId() + ", " + lineNumber + ": " + getValue() + " us, " + getCount();
        }

        /**
         * Falls back to toString when the map has no entry for this id.
         */
        public String describe(Map<Long, MethodEntry> methodsMap) {
            MethodEntry methodEntry = methodsMap.get(getId());
            if (methodEntry == null) return toString();
            return methodEntry.getOwner() + "." + methodEntry + methodEntry.getMethodSignature() + " (" + (int)(lineNumber) + "): " + getValue() + " us, " + getCount();
        }

        /**
         * Both sameMethod and sameAs return false when this item's id is null; sameAs also
         * requires value and count to be equal.
         */
        public boolean sameMethod(CallTreeNodeItem node) {
            return getId() != null && getId().equals(node.getId()) && getLineNumber() == node.getLineNumber();
        }

        public boolean matches(TaggedRef lineRef) {
            return getId() != null && getId().equals(lineRef.getObjectId()) && getLineNumber() == lineRef.getTag();
        }

        public boolean sameAs(CallTreeNodeItem node) {
            return getId() != null && getId().equals(node.getId()) && getLineNumber() == node.getLineNumber() &&
                getValue() == node.getValue() && getCount() == node.getCount();
        }

        // Larger values sort first
        public int compareValue(CallTreeNodeItem profilingValue) {
            long value = profilingValue.getValue();
            return getValue() < value? 1: getValue() > value? -1: 0;
        }

        public void writeTo(ProfilingDataOutput output) throws IOException {
            output.writeId(id == null? 0: id);
            output.writeShort(lineNumber);
        }

        public void readFrom(DataReader dataReader, AgentConnection connection) throws IOException {
            id = dataReader.readId();
            lineNumber = dataReader.readShort();
            value = dataReader.readLong();
            count = dataReader.readInt();
            // A negative count from the stream is clamped to Integer.MAX_VALUE; the parent link is
            // left as it was.
            if (count < 0) count = Integer.MAX_VALUE;
        }

        /**
         * Empty means no id (null or 0) together with zero value and zero count.
         */
        public boolean isEmpty() {
            return (getId() == null || getId() == 0L) && getValue() == 0 && getCount() == 0;
        }

        public List getPayloads() {
            return null;
        }

        public IdCollection getCallSites() {
            return null;
        }

        /**
         * The clone is shallow, and its parent is set to a new, unattached node: made by the old
         * parent's createChild so that a subclass gets its own node type, or a plain CallTreeNode
         * when there was no parent. Returns null if cloning fails.
         */
        public CallTreeNodeItem copy() {
            CallTreeNodeItem data;
            try {
                data = (CallTreeNodeItem)clone();
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
                return null;
            }
            CallTreeNode parent = getParent();
            data.parent = parent != null? parent.createChild(): new CallTreeNode();
            return data;
        }

        /**
         * Adds the other item's value and count to this one; the int count wraps on overflow.
         */
        public void merge(CallTreeNodeItem data) {
            value += data.value;
            count += data.count;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int compareTo(Object o) {
            return compareValue((CallTreeNodeItem)o);
        }
    }
}
