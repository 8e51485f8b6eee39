/*
 * Exposes a loaded class set: the object lookup, two maps of ClassData by Long key, and the class
 * and array-class package trees.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.ClassData;
import com.zendeno.core.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.util.Map;

public interface ObjectStore2
{
    ObjectLookup<ClassData> getObjects();

    PackageNode getClassTree();

    PackageNode getArrayClassTree();

    Map<Long, ClassData> getObjectsById();

    Map<Long, ClassData> getObjectsByAddress();
}
