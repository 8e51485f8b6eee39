package com.zendeno.core.comm.data.tree;

import com.zendeno.core.heap.ClassData;

import javax.swing.tree.DefaultMutableTreeNode;
import java.util.ArrayList;
import java.util.List;

/**
 * A class leaf of the class tree. Classes of the same name in the same package (from different
 * class loaders) share one leaf.
 */
public class ClassTreeNode extends DefaultMutableTreeNode {
    private final String name;
    private final List<ClassData> classes = new ArrayList<ClassData>();

    public ClassTreeNode(String name, ClassData classData) {
        this.name = name;
        classes.add(classData);
        setAllowsChildren(false);
    }

    public String getName() {
        return name;
    }

    public List<ClassData> getClasses() {
        return classes;
    }

    public void addClass(ClassData classData) {
        classes.add(classData);
    }

    @Override
    public String toString() {
        return name;
    }
}
