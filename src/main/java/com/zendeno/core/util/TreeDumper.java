/*
 * Renders a traversal as indented text: each preVisit appends the node's toString on its own line
 * and adds three spaces of indent, and each postVisit removes them again. Every preVisit must be
 * matched by a postVisit for the indent to stay right, and items that are not SnapshotSerializable
 * fail the cast.
 */
package com.zendeno.core.util;

import com.zendeno.agent.io.SnapshotSerializable;

/**
 * Writes visited nodes as indented text.
 */
public class TreeDumper extends AbstractVisitor {
	/**
	 * @param node
	 *
	 * @return always true
	 */
	public boolean enterNode(SnapshotSerializable node) {
		for (int i = 0; i < indent; i++) {
			buffer.append(" ");
		}
		buffer.append(node);
		buffer.append("\n");
		// Example: the root is written at 0 spaces, its child at 3 and a grandchild at 6.
		indent += 3;
		return true;
	}

	public void exitNode(SnapshotSerializable item) {
		indent -= 3;
	}

	public String toText() {
		return buffer.toString();
	}

	@Override
	public void postVisit(Object item) {
		exitNode((SnapshotSerializable) item);
	}

	@Override
	public boolean preVisit(Object item) {
		return enterNode((SnapshotSerializable) item);
	}

	private StringBuffer buffer = new StringBuffer();
	private int indent = 0;
}
