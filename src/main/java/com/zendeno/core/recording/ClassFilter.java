/*
 * Represents one of three filter shapes: an array of method heap items whose names are resolved
 * through a lookup, a class name prefix, or all classes when neither is set. The methods form
 * takes precedence in toString and in the display name. Equality holds only between filters of the
 * same methods or class-name shape. An owner can be attached after construction.
 */
package com.zendeno.core.recording;

import com.zendeno.core.agent.config.filter.FilterOwner;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.HeapItemClass;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.util.Arrays;

/**
 * A class filter that selects methods, a class name prefix or all classes.
 */
public class ClassFilter
{
    /**
     * Shared all-classes filter built with the private constructor, so every field is null.
     */
    public static final ClassFilter INSTANCE = new ClassFilter();

    public static final String ALL_CLASSES_LABEL = "All classes";

    private String className;
    private FilterOwner owner;
    private HeapItemClass[] methods;
    private ObjectLookup<ClassData> methodList;

    private ClassFilter()
    {
    }

    public ClassFilter(String className)
    {
        this.className = className;
    }

    public ClassFilter(HeapItemClass[] methods, ObjectLookup<ClassData> methodList)
    {
        this.methods = methods;
        this.methodList = methodList;
    }

    public boolean hasMethods()
    {
        return methods != null;
    }

    public boolean hasClassName()
    {
        return className != null;
    }

    public boolean isAllClasses()
    {
        // Both fields null means all classes; INSTANCE is the case built that way.
        return !hasMethods() && !hasClassName();
    }

    public String getClassName()
    {
        return className;
    }

    public HeapItemClass[] getMethods()
    {
        return methods;
    }

    public String getDisplayName() {
        if (hasMethods()) {
            // Only the first method names the filter, so an empty array throws
            // ArrayIndexOutOfBoundsException here.
            return methods[0].getName(methodList);
        } else {
            return null;
        }
    }

    public FilterOwner getOwner()
    {
        return owner;
    }

    public void setOwner(FilterOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public String toString()
    {
        if (hasMethods()) {
            return methods[0].getName(methodList);
        } else if (hasClassName()) {
            // A class name such as com.foo is shown as com.foo.* to mark it as a prefix.
            return className + ".*";
        } else {
            return ClassFilter.ALL_CLASSES_LABEL;
        }
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassFilter other = (ClassFilter)o;

        // Arrays.equals compares the two method arrays element by element using each element's
        // equals.
        if (hasMethods() && other.hasMethods()) return Arrays.equals(methods, other.methods);

        if (hasClassName() && other.hasClassName()) return className != null ? className.equals(other.className) : other.className == null;

        // Mixed shapes are never equal, and neither are two distinct all-classes filters, so
        // INSTANCE equals only itself.
        return false;
    }
}
