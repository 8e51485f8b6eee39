package com.zendeno.agent.util.reflect;

import com.zendeno.agent.util.ReflectiveMethod;

import java.lang.reflect.Method;

/**
 * A method found by ReflectionUtil, or null if the lookup failed.
 */
public class MethodRef extends ReflectiveMethod {

    public MethodRef(Method method) {
        // All invocation comes from ReflectiveMethod; this class only passes the method on.
        super(method);
    }
}
