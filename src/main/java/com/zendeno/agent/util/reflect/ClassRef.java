package com.zendeno.agent.util.reflect;

/**
 * A class found by ReflectionUtil, or null if the lookup failed.
 */
public class ClassRef {

    /**
     * Null when the lookup failed, so callers check it before use.
     */
    public final Class clazz;

    public ClassRef(Class clazz) {
        this.clazz = clazz;
    }
}
