package com.zendeno.core.tree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Inner tree node representing a package in the class hierarchy (e.g. 'java', 'util', ...).
 */
public class PackageNode extends SortableNode {

  /**
   * Map for fast access to the children of this node by simple name.
   */
  private Map<String, DescriptorNode> nodesByName = new HashMap<String, DescriptorNode>();

  public PackageNode() {
    // The root package has an empty name, so it adds no segment to dotted paths.
    super("");
  }

  public PackageNode(String name) {
    super(name);
  }

  /**
   * Only DescriptorNode children are indexed, so package names always give null.
   */
  public DescriptorNode getNode(String name) {
    return (DescriptorNode) nodesByName.get(name);
  }

  @Override
  public void insert(MutableTreeNode child, int index) {
    // DefaultMutableTreeNode.add also goes through insert, so added nodes are indexed too; a later
    // child with the same name replaces the earlier one in the index.
    super.insert(child, index);
    if(child instanceof DescriptorNode) {
      DescriptorNode dnode = (DescriptorNode) child;
      nodesByName.put(dnode.getName(), dnode);
    }
  }

  @Override
  public String getName() {
    return (String) getUserObject();
  }

  /**
   * Returns the dot-separated package name.
   */
  public String getDottedPath() {
    StringBuilder sb = new StringBuilder();
    TreeNode[] path = getPath();
    // Every node from the root down must be a PackageNode; e.g. root, java, util gives
    // "java.util".
    for(int i = 0, n = path.length; i < n; i++) {
      PackageNode node = (PackageNode) path[i];
      if(sb.length() > 0) { sb.append('.'); }
      sb.append(node.getName());
    }
    return sb.toString();
  }
}
