package com.zendeno.api.platform.descriptors;

/**
 * A method of the profiled JVM.
 */
public interface MethodDescriptor extends Descriptor {
    ClassDescriptor getDeclaringClass();
}
