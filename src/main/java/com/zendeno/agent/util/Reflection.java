package com.zendeno.agent.util;

import com.zendeno.agent.util.reflect.ClassRef;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The reflective lookups that probes use, by the names they use. The lookups are those of
 * ReflectionUtil, whose FieldRef and MethodRef are the FieldAccessor and ReflectiveMethod
 * returned here.
 */
public class Reflection {

    /**
     * Finds a method declared in the class or a superclass, also a non-public one.
     */
    public static ReflectiveMethod findMethod(Class clazz, String methodName, Class... argumentTypes) {
        // FieldAccess.findMethod, unlike this method, finds only public methods.
        return ReflectionUtil.findMethodPrivileged(clazz, methodName, argumentTypes);
    }

    /**
     * Finds a public method, also an inherited one.
     */
    public static ReflectiveMethod getMethod(Class clazz, String methodName, Class... argumentTypes) {
        return ReflectionUtil.findMethod(clazz, methodName, argumentTypes);
    }

    public static class FieldAccess {

        /**
         * Finds a field declared in the class or a superclass.
         */
        public static FieldAccessor findField(Class clazz, String fieldName) {
            return ReflectionUtil.findFieldPrivileged(clazz, fieldName);
        }

        /**
         * Loads a class through the class loader of the given class; null if that fails.
         */
        public static Class findClass(Class clazz, String className) {
            // ClassRef carries the outcome, and its clazz is null when loading failed.
            return ReflectionUtil.getClassByName(clazz, className).clazz;
        }

        /**
         * Finds a public method, also an inherited one.
         */
        public static ReflectiveMethod findMethod(Class clazz, String methodName, Class... argumentTypes) {
            return ReflectionUtil.findMethod(clazz, methodName, argumentTypes);
        }

        /**
         * Finds a method declared in the class or a superclass, also a non-public one.
         */
        public static ReflectiveMethod lookupMethod(Class clazz, String methodName, Class... argumentTypes) {
            return ReflectionUtil.findMethodPrivileged(clazz, methodName, argumentTypes);
        }

        /**
         * Loads a class through the class loader of the given object.
         */
        public static ClassRef classOf(Object object, String className) {
            return ReflectionUtil.getClassFromInstance(object, className);
        }

        public static FieldAccessor of(ClassRef classRef, String fieldName) {
            return ReflectionUtil.getFieldFromRef(classRef, fieldName);
        }
    }

    /**
     * A field found by reflection (made accessible), or null if the lookup failed.
     */
    public static class FieldAccessor {

        public final Field field;

        public FieldAccessor(Field field) {
            this.field = field;
        }

        /**
         * Access failures become unchecked. A static field ignores the target.
         */
        public Object get(Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Base of the per-thread states of probes that resolve fields and methods lazily. A handle
     * starts as UNRESOLVED_FIELD or UNRESOLVED_METHOD, is looked up once, and is null if the
     * lookup failed; reading through a null handle gives null.
     */
    public static class Types {

        /**
         * Compared with ==, so only these two instances count as unresolved.
         */
        public static final Field UNRESOLVED_FIELD;
        public static final Method UNRESOLVED_METHOD;

        private static Object unresolved;

        static {
            try {
                // Every getDeclaredField or getDeclaredMethod call returns a new object, so a
                // later lookup of the same member is not equal to these sentinels.
                UNRESOLVED_FIELD = Types.class.getDeclaredField("unresolved");
                UNRESOLVED_METHOD = Types.class.getDeclaredMethod("unresolved");
            } catch (NoSuchFieldException e) {
                // Only reached if the members declared below are renamed or removed.
                throw new ExceptionInInitializerError(e);
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private static void unresolved() {
        }

        public Types() {
        }

        /**
         * Looks up a declared field of the class or a superclass, if it is still unresolved.
         */
        public Field resolveField(Field field, Class clazz, String fieldName) {
            // The caller stores the result. A failed lookup gives null, which is not the sentinel,
            // so the lookup is not repeated.
            return field == UNRESOLVED_FIELD ? ReflectionUtil.findFieldPrivileged(clazz, fieldName).field : field;
        }

        /**
         * Looks up a public method without parameters, if it is still unresolved.
         */
        public Method resolveMethod(Method method, Class clazz, String methodName) {
            // No argument types are passed, so only parameterless methods are found.
            return method == UNRESOLVED_METHOD ? ReflectionUtil.findMethod(clazz, methodName).method : method;
        }

        /**
         * The field's value, or null if the field is unresolved, not found or cannot be read.
         */
        public Object readField(Field field, Object target) {
            if (field == null || field == UNRESOLVED_FIELD) {
                return null;
            }
            try {
                // A null target for an instance field throws NullPointerException, which is not
                // caught here.
                return field.get(target);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * The method's result, or null if the method is unresolved, not found or fails.
         */
        public Object invokeMethod(Method method, Object target) {
            if (method == null || method == UNRESOLVED_METHOD) {
                return null;
            }
            try {
                // Catching Exception also covers the InvocationTargetException of a method that
                // throws, so a failing getter reads as null.
                return method.invoke(target);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
