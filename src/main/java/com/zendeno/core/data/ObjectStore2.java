package com.zendeno.core.data;

import com.zendeno.core.comm.data.tree.PackageTreeNode;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.util.Map;

/**
 * Read access to the indexes built by a loader. The returned maps and trees are the live
 * instances, not copies.
 */
public interface ObjectStore2
{
    ObjectLookup<ClassData> getObjects();

    PackageTreeNode getClassTree();

    PackageTreeNode getArrayClassTree();

    Map<Long, ClassData> getObjectsById();

    Map<Long, ClassData> getObjectsByAddress();
}
