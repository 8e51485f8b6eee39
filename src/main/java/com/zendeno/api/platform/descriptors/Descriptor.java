package com.zendeno.api.platform.descriptors;

/**
 * Something of a profiled JVM that can be shown by a description.
 */
public interface Descriptor {
    String getDescription();
}
