/*
 * Builds a merged call tree from a serialized stream and writes it back in the same layout. read
 * hands the stream to readChildren, which recurses depth-first, merges children that share key and
 * line, and records in nodeIndex the node each sample id ended at. write first turns that index
 * into per-node value lists, emits the tree with writeNode, and then drops the lists again, so
 * values holds data only while a write runs.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.util.AbstractVisitor;
import com.zendeno.core.util.Visitor;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.lists.IntWorkList;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeNode2 {
    private CallTreeNode2 parent;
    private List<CallTreeNode2> children = new ArrayList<CallTreeNode2>();
    /**
     * Null on a root that was never given a key; writeNode emits a null key as 0.
     */
    private Long key;
    private int line;
    /**
     * Sample ids gathered from the index during write and cleared after it; null on nodes that own
     * none.
     */
    private transient IntWorkList values;

    public CallTreeNode2() {

    }

    private CallTreeNode2(CallTreeNode2 parent, Long key, int line) {
        this.parent = parent;
        this.key = key;
        this.line = line;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public Long getKey() {
        return key;
    }

    public int getLine() {
        return line;
    }

    public CallTreeNode2 getParent() {
        return parent;
    }

    public List<CallTreeNode2> getChildren() {
        return children;
    }

    /**
     * The root's own id and line are read and discarded, so this node keeps its key and line; a
     * leading false means an empty tree and nothing more is read.
     */
    public void read(DataReader in, int version, IntMap<CallTreeNode2> nodeIndex, LongLongMap probeNameMap) throws IOException {
        if (in.readBoolean()) {
            in.readId();
            in.readShort();

            readChildren(in, version, nodeIndex, probeNameMap);
        }
    }

    private void readChildren(DataReader in, int version, IntMap<CallTreeNode2> nodeIndex, LongLongMap probeNameMap) throws IOException {
        // Each child arrives as a true marker, an id and a short line, followed recursively by its
        // own children; a false marker ends this node's child list.
        while (in.readBoolean()) {
            long key = in.readId();
            // With a map the tree stores the mapped key; with no map the raw id is kept.
            if (probeNameMap != null) key = probeNameMap.get(key);
            short line = in.readShort();
            // Negative line numbers are stored as 0, so for example lines -1 and 0 under the same
            // key end up in one child.
            if (line < 0) line = 0;

            findOrAddChild(key, line).readChildren(in, version, nodeIndex, probeNameMap);
        }

        // After the false marker come the ids of samples that ended at this node, and each one is
        // mapped to this node in nodeIndex.
        int sampleCount = in.readInt();
        for (int i = 0; i < sampleCount; i++) {
            nodeIndex.put(in.readInt(), this);
        }
    }

    public void write(final ProfilingDataOutput out, IntMap<CallTreeNode2> nodeIndex) throws IOException {
        // Inverts the index: each sample id is appended to its node's values, which writeNode then
        // emits as that node's sample list.
        if (nodeIndex != null) {
            for (IntMapIterator<CallTreeNode2> it = nodeIndex.iterator(); it.hasNext(); ) {
                it.next();
                it.value().addValue(it.key());
            }
        }

        // The output starts with the true marker that read checks for, so read can consume it.
        writeNode(out);
        // Values are cleared after writing so that a later write with a new index does not also
        // emit stale ids.
        accept(new AbstractVisitor<CallTreeNode2>() {
            public void clearValues(CallTreeNode2 node) {
                node.values = null;
            }
            @Override
            public void postVisit(CallTreeNode2 o) {
                clearValues(o);
            }
        });
    }

    private void writeNode(ProfilingDataOutput out) throws IOException {
        out.writeBoolean(true);
        out.writeId(key == null ? 0L : key);
        out.writeShort(line);

        for (CallTreeNode2 treeNode2 : children) {
            treeNode2.writeNode(out);
        }

        // Closes the child list; the sample count follows even when it is 0, keeping the layout
        // the reader expects.
        out.writeBoolean(false);

        if (values == null) out.writeInt(0);
        else {
            out.writeInt(values.size());
            for (int i = 0; i < values.size(); i++) {
                out.writeInt(values.get(i));
            }
        }
    }

    private void addValue(int value) {
        // The list is created lazily on the first id.
        if (values == null) values = new IdTree();
        values.add(value);
    }

    public void accept(Visitor<CallTreeNode2> visitor) {
        // isDone is checked on entry to every node, so a visitor can stop the walk mid-tree; a
        // false preVisit skips the node's children and its postVisit.
        if (visitor.isDone()) return;
        if (visitor.preVisit(this)) {
            for (CallTreeNode2 child : children) {
                child.accept(visitor);
            }
            visitor.postVisit(this);
        }
    }

    @Override
    public String toString() {
        // Renders one line per node as "key (ln: line)", indented 3 spaces per level; a child of
        // the root appears as "   42 (ln: 7)".
        final StringBuffer sb = new StringBuffer();
        accept(new AbstractVisitor<CallTreeNode2>() {
            private int depth = 0;

            public boolean enter(CallTreeNode2 node) {
                for (int i = 0; i < depth; i++) sb.append(" ");
                sb.append(node.getKey()).append(" (ln: ").append(node.getLine()).append(")");
                sb.append("\n");
                depth += 3;
                return true;
            }

            public void leave(CallTreeNode2 node) {
                depth -= 3;
            }

            @Override
            public void postVisit(CallTreeNode2 o) {
                leave(o);
            }

            @Override
            public boolean preVisit(CallTreeNode2 o) {
                return enter(o);
            }
        });
        return sb.toString();
    }

    /**
     * Linear scan over the children; the Long key is unboxed for the comparison, so equal values
     * match even when held in distinct Long objects.
     */
    private CallTreeNode2 findOrAddChild(long key, int lineNumber) {
        for (CallTreeNode2 jickNode : children) {
            if (jickNode.getKey() == key && jickNode.getLine() == lineNumber) return jickNode;
        }

        CallTreeNode2 newChild = new CallTreeNode2(this, key, lineNumber);
        children.add(newChild);
        return newChild;
    }
}
