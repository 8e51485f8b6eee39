/*
 * Base for requests that describe a selection in a call tree: scope and object-scope ids, an
 * optional call tree node, an optional list of node items, a subtree flag and an optional class
 * filter. CallTreeRequest and ThresholdRequest call super.write first and append their own fields
 * after this fixed layout; read is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.HeapItemClass;

import java.io.IOException;
import java.util.List;

public abstract class SelectionRequest implements SnapshotSerializable {
    private boolean enabled;
    private CallTreeNode site;
    private RecordingSettings scope;
    private ObjectScope tree;
    private boolean includeSubtree;
    private ClassFilter selection;
    List<CallTreeNode.CallTreeNodeItem> entries;

    public SelectionRequest(boolean enabled, RecordingSettings recordingSettings, ObjectScope objectScope, CallTreeNode callTreeNode, List<CallTreeNode.CallTreeNodeItem> list, boolean includeSubtree, ClassFilter classFilter) {
        this.enabled = enabled;
        this.scope = recordingSettings;
        this.tree = objectScope;
        this.site = callTreeNode;
        this.entries = list;
        this.includeSubtree = includeSubtree;
        this.selection = classFilter;
    }

    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ProfilingDataOutput output, int version) throws IOException {
        output.writeBoolean(this.enabled);
        // Precondition: scope and tree are non-null, because getId is called on both.
        output.writeInt(this.scope.getId());
        output.writeInt(this.tree.getId());
        if (this.site == null) {
            // An absent node is a single zero byte; otherwise the node writes its own encoding.
            output.writeByte(0);
        } else {
            this.site.writeTo(output);
        }
        if (this.entries == null) {
            // The item count is written as a short, and null is sent like an empty list.
            output.writeShort(0);
        } else {
            output.writeShort(this.entries.size());
            for (CallTreeNode.CallTreeNodeItem callTreeNodeItem : this.entries) {
                callTreeNodeItem.writeTo(output);
            }
        }
        output.writeBoolean(this.includeSubtree);
        // Without a filter, or when it reports no methods, the method list is sent as a count of
        // 0.
        HeapItemClass[] methods = this.selection != null && this.selection.hasMethods() ? this.selection.getMethods() : null;
        if (methods == null) {
            output.writeInt(0);
        } else {
            output.writeInt(methods.length);
            int count = methods.length;
            int index = 0;
            while (index < count) {
                HeapItemClass heapItemClass = methods[index];
                heapItemClass.write(output, version);
                ++index;
            }
        }
        // The class name is always written, with an empty string standing for no filter, no class
        // name, or a null name.
        String className = this.selection != null && this.selection.hasClassName() ? this.selection.getClassName() : "";
        output.writeUTF(className == null ? "" : className);
    }
}
