/*
 * Tree leaf built either from a class, taking that class's element type, or from a bare value
 * type. In the second case the type name becomes the node name and an empty ClassData is its
 * single item. getInfo returns the stored type instead of SortableNode's default.
 */
package com.zendeno.core.tree;

import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapValueType;

/**
 * Leaf node carrying a heap value type.
 */
public class ItemNode extends DescriptorNode {

  private HeapValueType info;

  public ItemNode(String className, ClassData clsInfo) {
    super(className, clsInfo);
    this.info = clsInfo.getElementType();
  }

  public ItemNode(HeapValueType info) {
    super(info.getTypeName(), new ClassData());
    this.info = info;
  }

  @Override
  public String getName() {
    return (String) getUserObject();
  }

  @Override
  public HeapValueType getInfo() {
    return info;
  }

}
