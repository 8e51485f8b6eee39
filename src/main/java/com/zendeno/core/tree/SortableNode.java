/*
 * Base node for the class tree. Subclasses supply the name, getInfo defaults to the
 * instance-of-class type, and sortChildren orders the whole subtree by name.
 */
package com.zendeno.core.tree;

import com.zendeno.core.heap.HeapValueType;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Abstract parent class for package, class or item nodes in a tree.
 */
@SuppressWarnings({"unchecked"})
public abstract class SortableNode extends DefaultMutableTreeNode {

  public SortableNode(Object userObject) {
    super(userObject);
  }

  public abstract String getName();

  public HeapValueType getInfo() {
    return HeapValueType.INSTANCE_OF_CLASS;
  }

  /**
   * Sort children recursively by comparing node names.
   */
  public void sortChildren() {
    // A leaf's children vector is null, which ends the recursion.
    if(children != null) {
      Collections.sort(children, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          SortableNode n1 = (SortableNode) o1;
          SortableNode n2 = (SortableNode) o2;
          // Plain String comparison, so uppercase sorts before lowercase; for example, Zeta
          // precedes alpha.
          return n1.getName().compareTo(n2.getName());
        }
      });
      int childCount = getChildCount();
      for(int i = 0; i < childCount; i++) {
        // Every child must be a SortableNode, or this cast fails.
        SortableNode node = (SortableNode) getChildAt(i);
        node.sortChildren();
      }
    }
  }
}
