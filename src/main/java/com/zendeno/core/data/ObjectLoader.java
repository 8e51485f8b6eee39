/*
 * Loads class records from a stream into several indexes and two package trees, and exposes them
 * through ObjectStore2. read() consumes byte-flagged ClassData records. Each record goes into the
 * lookup and two maps, and, unless it is a primitive descriptor or a payload or cumulation kind,
 * into the class tree or the array class tree along its dotted name. Both trees are sorted once
 * every record is in. Writing is not supported.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ComponentType;
import com.zendeno.core.tree.DescriptorNode;
import com.zendeno.core.tree.ItemNode;
import com.zendeno.core.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

public class ObjectLoader implements SnapshotSerializable, ObjectStore2
{
    /**
     * Primary lookup by class address; a repeated address overwrites the earlier entry and is also
     * noted in liveIds.
     */
    private ObjectLookup<ClassData> objects = new DefaultObjectLookup<ClassData>();
    /**
     * Keyed by each record's getInstanceCount() value.
     */
    private Map<Long, ClassData> objectsById = new HashMap<Long, ClassData>();
    private Map<Long, ClassData> objectsByAddress = new HashMap<Long, ClassData>();
    /**
     * Addresses that appeared more than once in the stream, collected during read().
     */
    private Collection<Long> liveIds = new HashSet<Long>();
    private PackageNode classTree = new PackageNode();
    private PackageNode arrayClassTree = new PackageNode();

    public ObjectLoader()
    {
    }

    // implements ObjectStore2
    @Override
    public ObjectLookup<ClassData> getObjects()
    {
        return objects;
    }

    @Override
    public PackageNode getClassTree()
    {
        return classTree;
    }

    @Override
    public PackageNode getArrayClassTree()
    {
        return arrayClassTree;
    }

    @Override
    public Map<Long, ClassData> getObjectsById()
    {
        return objectsById;
    }

    @Override
    public Map<Long, ClassData> getObjectsByAddress()
    {
        return objectsByAddress;
    }

    public Collection<Long> getLiveIds()
    {
        return liveIds;
    }

    // implements SnapshotSerializable

    @Override
    public void write(ProfilingDataOutput pdo, int sectionFlag) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader dataReader, int vmModelVersionId) throws IOException
    {
        // Each record is preceded by a byte equal to 1, and any other byte stops reading.
        byte b = dataReader.readByte();
        while (b == 1)
        {
            ClassData objectData = new ClassData(objects);
            objectData.read(dataReader, vmModelVersionId);
            Long address = objectData.getAddress();
            // containsKey is checked before the put below, so only a second or later occurrence of
            // an address is recorded.
            if (objects.containsKey(address))
            {
                liveIds.add(address);
            }
            objects.put(address, objectData);
            // If two records share a key, the later one wins.
            objectsById.put(objectData.getInstanceCount(), objectData);
            objectsByAddress.put(objectData.getAddress(), objectData);
            // A duplicate address is added to the tree again; if a leaf of that name already
            // exists in its package, addLeaf attaches the record to that leaf.
            addToTree(objectData);

            b = dataReader.readByte();
        }
        // Sorting runs once after all inserts, because findOrCreateChild keeps packages ordered
        // while addLeaf simply appends leaves.
        arrayClassTree.sortChildren();
        classTree.sortChildren();
    }

    private void addToTree(ClassData objectData)
    {
        String className = objectData.getName();
        if (isPrimitiveDescriptor(className))
        {
            return;
        }
        ComponentType kind = objectData.getKind();
        if (kind == ComponentType.PAYLOAD_CLASS || kind == ComponentType.CUMULATION_CLASS)
        {
            return;
        }
        PackageNode current = null;
        // A name starting with [ is a JVM array descriptor, and its tree path comes from
        // getArrayName() rather than from the raw descriptor.
        boolean isArray = className.startsWith("[");
        if (isArray)
        {
            current = this.arrayClassTree;
            className = objectData.getArrayName();
        }
        else
        {
            current = this.classTree;
        }

        // Example: java.util.Map yields package nodes java and util below the root, then a leaf
        // named Map inside util.
        StringTokenizer tokenizer = new StringTokenizer(className, ".");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens())
            {
                current = findOrCreateChild(current, token);
            }
            else
            {
                addLeaf(objectData, token, current, isArray);
            }
        }
    }

    /**
     * Matches the single-character JVM descriptors of the eight primitive types and void; longer
     * names, array descriptors and the empty string all return false.
     */
    private boolean isPrimitiveDescriptor(String className)
    {
        if (className.length() != 1)
        {
            return false;
        }
        switch (className.charAt(0))
        {
            case 'Z':
                return true;
            case 'B':
                return true;
            case 'C':
                return true;
            case 'S':
                return true;
            case 'F':
                return true;
            case 'D':
                return true;
            case 'I':
                return true;
            case 'J':
                return true;
            case 'V':
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the existing package child with this name. Otherwise it inserts a new one before the
     * first non-package child, or before the first package whose name sorts after it, so packages
     * stay in name order ahead of leaves.
     */
    private PackageNode findOrCreateChild(PackageNode parent, String name)
    {
        int size = parent.getChildCount();
        for (int i = 0; i < size; i++)
        {
            TreeNode childAt = parent.getChildAt(i);
            if (childAt instanceof PackageNode)
            {
                PackageNode child = (PackageNode) childAt;
                if (child.getName().equals(name))
                {
                    return child;
                }
            }
        }
        PackageNode result = new PackageNode(name);
        boolean inserted = false;
        for (int i = 0; i < size; i++)
        {
            TreeNode childAt = parent.getChildAt(i);
            // Example: with children a, c and one leaf, adding b inserts at index 1, and adding d
            // inserts at index 2, before the leaf.
            if (!(childAt instanceof PackageNode) || ((PackageNode) childAt).getName().compareTo(name) > 0)
            {
                parent.insert(result, i);
                inserted = true;
                break;
            }
        }
        // Reached when there are no children, or when every child is a package that sorts before
        // name.
        if (!inserted)
        {
            parent.add(result);
        }
        return result;
    }

    /**
     * Array classes get an ItemNode leaf and all others a DescriptorNode; an existing node with
     * the same name in this package gets the record as an extra item instead.
     */
    private void addLeaf(ClassData store, String name, PackageNode current, boolean isArray)
    {
        DescriptorNode leaf = current.getNode(name);
        if (leaf != null)
        {
            leaf.addItem(store);
        }
        else
        {
            DescriptorNode classTreeNode = null;
            if (isArray)
            {
                classTreeNode = new ItemNode(name, store);
            }
            else
            {
                classTreeNode = new DescriptorNode(name, store);
            }
            current.add(classTreeNode);
        }
    }
}
