package com.zendeno.core.tree;

import com.zendeno.core.heap.ClassData;

/**
 * Intermediate node representing all instances of a class. Last segment of the dot-separated class name.
 */
public class DescriptorNode extends SortableNode {

  /**
   * List of descriptors.
   */
  private ClassData[] items;

  public DescriptorNode(String className, ClassData clsInfo) {
    super(className);
    // The items array always holds at least the class data given here.
    items = new ClassData[]{clsInfo};
  }

  @Override
  public String getName() {
    return (String) getUserObject();
  }

  public ClassData[] getItems() {
    return items;
  }

  /**
   * Returns the dot-separated full name of the class.
   */
  public String getQualifiedName() {
    // The parent must be a PackageNode; a detached node fails here.
    PackageNode parent = (PackageNode) getParent();
    return parent.getDottedPath() + '.' + getName();
  }

  /**
   * Add a ClassData instance to the items array.
   */
  public void addItem(ClassData item) {
    // Each add copies into an array one longer, so arrays returned earlier by getItems do not see
    // the new item.
    int length = items.length;
    ClassData[] newItems = new ClassData[length + 1];
    System.arraycopy(items, 0, newItems, 0, length);
    newItems[length] = item;
    items = newItems;
  }
}
