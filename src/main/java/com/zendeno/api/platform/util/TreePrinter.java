/*
 * Renders a call tree as indented text by visiting the CallTreeNode behind the given Tree.
 * preVisit appends one line per item at the current depth and then adds 3 to it, and postVisit
 * takes 3 away again, so depth is three spaces per nesting level. Item ids are resolved to
 * descriptions through the connection, which must be a SessionBase. Under each resolved item the
 * payloads of item.getParent() are listed, 3 spaces deeper than the item.
 */
package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.CallTreeNode.CallTreeNodeItem;
import com.zendeno.core.protocol.session.SessionBase;
import com.zendeno.core.util.AbstractVisitor;

import java.util.Iterator;

/**
 * Helper class to render a tree as returned by the API as indented text.
 */
public abstract class TreePrinter {
    /**
     * Utility class.
     */
    private TreePrinter() {
    }

    /**
     * Prints a tree starting at the specified <code>object</code>, with each level of the tree indented by three spaces.
     *
     * @param connection
     *            the connection.
     * @param object
     *            the tree object.
     * @return the indented tree as a <code>String</code>.
     */
    public static String getIndentedTree(final Connection connection, Tree object) {
        // Shared with the anonymous visitor, which appends to it on every visit.
        final StringBuffer buffer = new StringBuffer();
        ((CallTreeNode) object).accept(new AbstractVisitor<CallTreeNodeItem>() {
            // Counted in spaces; the root is printed at 0.
            private int depth = 0;

            @Override
            public boolean preVisit(CallTreeNodeItem item) {
                for (int i = 0; i < depth; i++) {
                    buffer.append(" ");
                }

                // A missing item or id prints "***" alone, with no line number, value, count or
                // payloads.
                if ((item == null) || (item.getId() == null)) {
                    buffer.append("***");
                }
                else {
                    // connection is cast to SessionBase, so another Connection type fails here
                    // with ClassCastException.
                    Descriptor descriptor = ((SessionBase) connection).descriptorFor(item.getId());
                    if (descriptor == null) {
                        buffer.append("***");
                    }
                    else {
                        buffer.append(descriptor.getDescription());
                    }
                    // Line numbers of 0 or below are left out.
                    if (item.getLineNumber() > 0) {
                        buffer.append(" (line: ");
                        buffer.append(item.getLineNumber());
                        buffer.append(")");
                    }
                    // A finished line reads like "<description> (line: 42): 1500 (3)", with the
                    // value before the count in parentheses.
                    buffer.append(": ");
                    buffer.append(item.getValue());
                    buffer.append(" (")
                          .append(item.getCount())
                          .append(")");

                    // Uses the current depth, before the increment below, so the payload lines sit
                    // at the level of this item's children.
                    appendPayloads(buffer, depth, item.getParent());
                }
                // Payload lines each start with their own newline, so this one ends either the
                // item line or its last payload line.
                buffer.append("\n");

                depth += 3;
                return true;
            }

            @Override
            public void postVisit(CallTreeNodeItem object) {
                // Undoes the increment from preVisit. Trace: root at 0 moves depth to 3, a child
                // at 3 moves it to 6, and a grandchild at 6 moves it to 9. The grandchild's
                // postVisit brings it back to 6 and the child's to 3, so the next child is printed
                // at 3 again.
                depth -= 3;
            }
        });

        return buffer.toString();
    }

    private static void appendPayloads(StringBuffer buffer, int depth, Tree tree) {
        // The iterator is raw, so each element is cast to Payload. At depth 3, a payload line is 6
        // spaces followed by "<description> (type: <type>)".
        for (Iterator i = tree.getPayloadIterator(); i.hasNext();) {
            Payload payload = (Payload) i.next();
            buffer.append("\n");
            for (int j = 0; j < depth + 3; j++) {
                buffer.append(" ");
            }
            buffer.append(payload.getDescription())
                  .append(" (type: ")
                  .append(payload.getType())
                  .append(")");
        }
    }
}
