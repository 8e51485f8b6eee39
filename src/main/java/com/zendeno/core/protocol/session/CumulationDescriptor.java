package com.zendeno.core.protocol.session;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.heap.MethodEntry;

/**
 * Describes a node that cumulates calls into classes that are not known by their own class data:
 * the entry's name is the name of the cumulated classes.
 */
public class CumulationDescriptor implements Descriptor {
    private final MethodEntry entry;

    public CumulationDescriptor(MethodEntry entry) {
        this.entry = entry;
    }

    @Override
    public String getDescription() {
        // The method name of this entry holds the cumulated class names, not a method.
        return entry.getMethodName();
    }
}
