package com.zendeno.agent.util.reflect;

import com.zendeno.agent.util.Reflection;

import java.lang.reflect.Field;

/**
 * A field found by ReflectionUtil, or null if the lookup failed.
 */
public class FieldRef extends Reflection.FieldAccessor {

    public FieldRef(Field field) {
        // All field access comes from Reflection.FieldAccessor; this class only passes the field
        // on.
        super(field);
    }
}
