/*
 * Builds a tree of SnapshotSerializable values, either from a snapshot stream through read or step
 * by step through extend. Values read from a stream are fresh clones of the factory prototype,
 * which every node passes on to its children. traverse walks the tree depth first with a Visitor,
 * and toString uses it to dump the tree as text.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.util.Visitor;
import com.zendeno.core.util.TreeDumper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReferenceTreeNode implements SnapshotSerializable {

    private SnapshotSerializable value;

    private ReferenceTreeNode parent;

    private List<ReferenceTreeNode> children = new LinkedList<ReferenceTreeNode>();
    
    private Copyable factory;

    public ReferenceTreeNode(Copyable factory) {
        this.factory = factory;
    }
    
    /**
     * Sets the parent link only; the caller must still add the node to the parent's children, as
     * read and extend do.
     */
    public ReferenceTreeNode(Copyable factory, ReferenceTreeNode parent) {
        this(factory);
        this.parent = parent;
    }

    public void addChild(ReferenceTreeNode referenceTreeNode) {
        children.add(referenceTreeNode);
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        // A byte of 1 announces each child, followed by its whole subtree, and the first other
        // byte ends the list and is consumed. Only after the children does one more byte say
        // whether this node carries a value.
        while (in.readByte() == 1) {
            ReferenceTreeNode childNode = new ReferenceTreeNode(factory, this);
            childNode.read(in, version);
            addChild(childNode);
        }
        if (in.readByte() == 1) {
            try {
                value = (SnapshotSerializable) factory.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            value.read(in, version);
        }
    }

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public SnapshotSerializable getValue() {
        return value;
    }

    public ReferenceTreeNode getParent() {
        return parent;
    }

    public Iterator<ReferenceTreeNode> childIterator() {
        return children.iterator();
    }

    public int childCount() {
        return children.size();
    }
    
    /**
     * Traverse down from this node using the indicated {@link Visitor}.
     */
    public void traverse(Visitor<SnapshotSerializable> visitor) {
        // The done check runs at the entry of every node, so once it is set the remaining siblings
        // return at once. preVisit returning false skips both the children and postVisit.
        if (visitor.isDone()) return;
        if (visitor.preVisit(value)) {
            for (Iterator<ReferenceTreeNode> childIter = childIterator(); childIter.hasNext();) {
                ReferenceTreeNode child = childIter.next();
                child.traverse(visitor);
            }
            visitor.postVisit(value);
        }
    }
    
    @Override
    public String toString() {
        TreeDumper treeDumper = new TreeDumper();
        traverse(treeDumper);
        return treeDumper.toText();
    }

    /**
     * Returns the first child whose value equals the given one, and otherwise appends a new child
     * holding it, so repeated paths share nodes.
     */
    public ReferenceTreeNode extend(SnapshotSerializable serializable) {
        for (ReferenceTreeNode node : children) {
            if (node.getValue().equals(serializable))
                return node;
        }
        ReferenceTreeNode child = new ReferenceTreeNode(factory, this);
        addChild(child);
        child.value = serializable;
        return child;
    }

}
