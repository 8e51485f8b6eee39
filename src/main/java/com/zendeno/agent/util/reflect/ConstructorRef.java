package com.zendeno.agent.util.reflect;

import java.lang.reflect.Constructor;

/**
 * A constructor found by ReflectionUtil, or null if the lookup failed.
 */
public class ConstructorRef {

    /**
     * Null when the lookup failed, so callers check it before use.
     */
    public final Constructor constructor;

    public ConstructorRef(Constructor constructor) {
        this.constructor = constructor;
    }
}
