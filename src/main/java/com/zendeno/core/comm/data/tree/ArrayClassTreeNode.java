package com.zendeno.core.comm.data.tree;

import com.zendeno.core.heap.ClassData;

/**
 * A leaf of the array class tree, named by the array's element type.
 */
public class ArrayClassTreeNode extends ClassTreeNode {

    public ArrayClassTreeNode(String name, ClassData classData) {
        super(name, classData);
    }
}
