package com.zendeno.api.platform.descriptors;

import com.zendeno.api.platform.parameters.ArrayType;

/**
 * An array class of the profiled JVM, described by its element type.
 */
public interface ArrayDescriptor extends Descriptor {
    ArrayType getType();
}
