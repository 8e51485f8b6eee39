package com.zendeno.agent.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method found by reflection, or null if the lookup failed.
 */
public class ReflectiveMethod {

    public final Method method;

    public ReflectiveMethod(Method method) {
        this.method = method;
    }

    /**
     * Calls the method; a method that was not found gives null. An exception thrown by the method
     * is passed on, wrapped if it is checked.
     */
    public Object invoke(Object target, Object... arguments) {
        if (method == null) {
            return null;
        }
        try {
            // A primitive result comes back boxed. A void method gives null.
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            // Turned unchecked so callers need no catch clause.
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwrapped so callers see the method's own exception instead of
            // InvocationTargetException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
