package com.zendeno.api.platform.descriptors;

/**
 * A class of the profiled JVM.
 */
public interface ClassDescriptor extends Descriptor {
    long getAddress();
}
