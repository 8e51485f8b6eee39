package com.zendeno.core.comm.data.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A package in the class tree: its children are sub-packages, ahead of the classes, each sorted
 * by name once the tree is complete. The root has no name.
 */
public class PackageTreeNode extends DefaultMutableTreeNode {

    private static final Comparator<Object> ORDER = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            boolean packageA = a instanceof PackageTreeNode;
            boolean packageB = b instanceof PackageTreeNode;
            if (packageA != packageB) {
                return packageA ? -1 : 1;
            }
            return nameOf(a).compareTo(nameOf(b));
        }
    };

    private final String name;

    public PackageTreeNode() {
        this(null);
    }

    public PackageTreeNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ClassTreeNode findLeaf(String leafName) {
        for (int i = 0; i < getChildCount(); i++) {
            Object child = getChildAt(i);
            if (child instanceof ClassTreeNode && ((ClassTreeNode) child).getName().equals(leafName)) {
                return (ClassTreeNode) child;
            }
        }
        return null;
    }

    public void sortChildren() {
        List<Object> sorted = new ArrayList<Object>();
        for (int i = 0; i < getChildCount(); i++) {
            sorted.add(getChildAt(i));
        }
        sorted.sort(ORDER);
        removeAllChildren();
        for (Object child : sorted) {
            add((MutableTreeNode) child);
            if (child instanceof PackageTreeNode) {
                ((PackageTreeNode) child).sortChildren();
            }
        }
    }

    private static String nameOf(Object node) {
        String name = node instanceof PackageTreeNode ? ((PackageTreeNode) node).getName() : ((ClassTreeNode) node).getName();
        return name == null ? "" : name;
    }

    @Override
    public String toString() {
        return name;
    }
}
