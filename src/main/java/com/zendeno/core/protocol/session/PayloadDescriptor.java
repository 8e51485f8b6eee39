package com.zendeno.core.protocol.session;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.heap.MethodEntry;

/**
 * Describes a node of a payload class: the entry's name is the payload itself.
 */
public class PayloadDescriptor implements Descriptor {
    private final MethodEntry entry;

    public PayloadDescriptor(MethodEntry entry) {
        this.entry = entry;
    }

    @Override
    public String getDescription() {
        // The method name of this entry holds the payload text.
        return entry.getMethodName();
    }
}
