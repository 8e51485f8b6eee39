/*
 * Regroups class summaries according to the recording settings. J2EE_COMPONENTS keeps only items
 * with a component kind. PACKAGE merges items into named groups, each absorbing its members and
 * optionally getting a table model built from them. Any other setting returns the input unchanged.
 * A group answers type, name, class-id and loader queries by delegating to its children.
 */
package com.zendeno.core.heap;

import com.zendeno.core.recording.RecordingSettings;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

public class ItemGroup extends ClassSummary {
    /**
     * Builds the per-group table model from a group's member list.
     */
    public static interface TableModelFactory {
        public TableModel createModel(ArrayList<ClassSummary> rowItems);
    }

    public static class PackageGroup extends ItemGroup {
        public PackageGroup(java.lang.String name) {
            super(name);
        }
    }

    /**
     * List form of groupItems; the cast relies on each branch producing or passing through an
     * ArrayList.
     */
    public static ArrayList<? extends ClassSummary> groupItemList(
            ArrayList<? extends ClassSummary> items, RecordingSettings settings, ObjectLookup<ClassData> lookup, TableModelFactory factory) {
        return (ArrayList<ItemGroup>) groupItems(items, settings, lookup, factory);
    }

    public static Collection<? extends ClassSummary> groupItems(
            Collection<? extends ClassSummary> items, RecordingSettings settings, ObjectLookup<ClassData> lookup, TableModelFactory factory) {
        if (settings == RecordingSettings.J2EE_COMPONENTS) {
            ArrayList<ClassSummary> result = new ArrayList<ClassSummary>();

            for (ClassSummary item : items) {
                // Items whose kind is null or NONE are dropped.
                ComponentType referenceKind = item.getReferenceKind(lookup);
                if (referenceKind != null && referenceKind != ComponentType.NONE) {
                    result.add(item);
                }
            }
            return result;
        } else if (settings == RecordingSettings.PACKAGE) {
            ArrayList<ItemGroup> result = new ArrayList<ItemGroup>();
            HashMap<String,ItemGroup> groupMap = new HashMap<String, ItemGroup>();
            for (ClassSummary item : items) {
                String packageName;
                // Class objects are grouped under "java.lang"; every other item is keyed by
                // whatever its computeName returns.
                if (item.getValueType() == HeapValueType.CONCRETE_CLASS) {
                    packageName = "java.lang";
                } else {
                    packageName = item.computeName(lookup);
                }
                
                // Items whose key is null are left out of every group.
                if (packageName != null) {
                    // The map only finds existing groups; result keeps them in first-seen order.
                    // Example: A and B keyed "x", then C keyed "y", gives [x(A,B), y(C)].
                    ItemGroup group = groupMap.get(packageName);
                    if (group == null) {
                        group = new PackageGroup(packageName);
                        groupMap.put(packageName, group);
                        result.add(group);
                    }
                    group.absorb(item);
                }
            }

            // Without a factory, getTableModel stays null for every group.
            if (factory != null) {
                applyTableModels(result, factory);
            }

            return result;
        }

        // Returns the same collection object that was passed in, not a copy.
        return items;
    }

    private static void applyTableModels(ArrayList<ItemGroup> groups, TableModelFactory factory) {
        for (ItemGroup group : groups) {
            // The model is built over the group's own children list.
            group.tableModel = factory.createModel(group.children);
        }
    }

    private ArrayList<ClassSummary> children = new ArrayList<ClassSummary>();
    private TableModel tableModel;
    private String name;

    /**
     * The name is fixed for life, so refreshName does nothing and getName ignores the lookup.
     */
    public ItemGroup(java.lang.String name) {
        this.name = name;
    }

    @Override
    public java.lang.String getName(ObjectLookup<ClassData> lookup) {
        return name;
    }

    @Override
    public void refreshName(ObjectLookup<ClassData> lookup) {
    }

    @Override
    public boolean equals(Object o) {
        // Groups compare by name only, matching hashCode.
        if (o instanceof ItemGroup) {
            return ((ItemGroup) o).name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public List<ClassSummary> getChildren() {
        return children;
    }

    public TableModel getTableModel() {
        return tableModel; 
    }

    /**
     * Adds the member's data through the parent's absorb and then records it as a child.
     */
    @Override
    public void absorb(ClassSummary classSummary) {
        super.absorb(classSummary);
        children.add(classSummary);
    }

    @Override
    public boolean hasNonNullTarget(ObjectLookup<ClassData> lookupCache) {
        for (ClassSummary cs : children) {
            if (cs.hasNonNullTarget(lookupCache)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HeapValueType getValueType() {
        // The first child decides the type; an empty group reports INSTANCE_OF_CLASS.
        if (children.size() > 0) {
            return children.get(0).getValueType();
        } else {
            return HeapValueType.INSTANCE_OF_CLASS;
        }
    }

    @Override
    protected java.lang.String computeName(ObjectLookup<ClassData> lookup) {
        // Delegates to the first child; an empty group gives "".
        if (children.size() > 0) {
            return children.get(0).computeName(lookup);
        }
        return "";
    }

    @Override
    public ComponentType getReferenceKind(ObjectLookup<ClassData> lookup) {
        // Returns the first child kind that is not NONE, in child order.
        for (ClassSummary child : children) {
            ComponentType refKind = child.getReferenceKind(lookup);
            if (refKind != ComponentType.NONE) {
                return refKind;
            }
        }
        return ComponentType.NONE;
    }

    @Override
    public Collection<Long> getClassIds() {
        // Concatenates the children's ids in child order; duplicates are kept.
        List<Long> result = new ArrayList<Long>();
        for (ClassSummary child : children) {
            result.addAll(child.getClassIds());
        }
        return result;
    }

    @Override
    public Collection<HeapValueType> getLoaders() {
        List<HeapValueType> result = new ArrayList<HeapValueType>();
        for (ClassSummary child : children) {
            result.addAll(child.getLoaders());
        }
        return result;
    }
}
