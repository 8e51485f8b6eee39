/*
 * Loads classes and looks up fields, methods and constructors inside
 * AccessController.doPrivileged. Results come back in ClassRef, FieldRef, MethodRef or
 * ConstructorRef wrappers that hold null when a lookup fails, so callers check the wrapped value
 * instead of catching exceptions. Field lookups, and the method lookups behind
 * findMethodPrivileged, search declared members from a class up its superclass chain and make the
 * member found accessible. findMethod and findConstructor match public members by exact parameter
 * types. The clazz held by a ClassRef feeds getFieldFromRef and getMethodFromRef.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;

public class ReflectionUtil {

    /**
     * Shared zero-length arrays, so callers can pass an empty parameter or argument list without
     * allocating one.
     */
    public static final Class[] EMPTY_CLASSES = new Class[0];

    public static final Object[] EMPTY_ARGS = new Object[0];

    public static ClassRef getClassFromInstance(final Object obj, final String name) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassRef>() {
            @Override
            public ClassRef run() {
                return loadClassFromInstance(obj, name);
            }
        });
    }

    private static ClassRef loadClassFromInstance(Object obj, String name) {
        Class clazz = null;
        try {
            if (obj != null) {
                // forName with true runs the static initializers of the loaded class. Any
                // Throwable is swallowed, so a null obj, a missing class or a failing initializer
                // all give a ClassRef holding null.
                clazz = Class.forName(name, true, obj.getClass().getClassLoader());
            }
        }
        catch (Throwable th) {
            // ignore
        }
        return new ClassRef(clazz);
    }

    public static ClassRef getClassByName(final Class clazz, final String name) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassRef>() {
            @Override
            public ClassRef run() {
                return loadClassByName(clazz, name);
            }
        });
    }

    private static ClassRef loadClassByName(Class clazz, String name) {
        Class result = null;
        try {
            if (clazz != null) {
                // Resolves name through the loader of the given class, with the same failure
                // handling as loadClassFromInstance.
                result = Class.forName(name, true, clazz.getClassLoader());
            }
        }
        catch (Throwable th) {
            //ignore
        }
        return new ClassRef(result);
    }

    public static FieldRef getFieldFromRef(ClassRef ref, String fieldName) {
        // A missing ref or an unresolved class returns an empty FieldRef without entering the
        // privileged block.
        if (ref == null || ref.clazz == null) {
            return new FieldRef(null);
        }
        return findFieldPrivileged(ref.clazz, fieldName);
    }

    public static FieldRef findFieldPrivileged(final Class clazz, final String fieldName) {
        FieldRef result = (FieldRef) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return findFieldInHierarchy(clazz, fieldName);
            }
        });
        // findFieldInHierarchy always returns a FieldRef, so result is never null here; its field
        // is rewrapped in a new FieldRef.
        return new FieldRef(result.field);
    }

    private static FieldRef findFieldInHierarchy(Class clazz, String fieldName) {
        // One-element array used as an out-parameter: lookupField stores the field there and
        // returns the class, so one call yields both.
        Field[] fields = new Field[1];
        Class searchType = clazz;
        // Example: a field declared in B, the superclass of A. getDeclaredField on A throws, so
        // searchType becomes B; on B the field is stored and the loop stops. Only superclasses are
        // searched. When lookupField returns null, the loop also stops, with no field found.
        while (fields[0] == null && searchType != null) {
            try {
                searchType = lookupField(searchType, fields, fieldName);
            }
            catch (NoSuchFieldException e) {
                searchType = searchType.getSuperclass();
            }
        }
        return new FieldRef(fields[0]);
    }

    /**
     * Same walk as findFieldInHierarchy, but getDeclaredMethod must match argumentTypes exactly on
     * each class.
     */
    private static MethodRef findMethodInHierarchy(Class clazz, String methodName, Class... argumentTypes) {
        Method[] methods = new Method[1];
        Class searchTyep = clazz;
        while (methods[0] == null && searchTyep != null) {
            try {
                searchTyep = lookupMethod(searchTyep, methods, methodName, argumentTypes);
            }
            catch (NoSuchMethodException e) {
                searchTyep = searchTyep.getSuperclass();
            }
        }
        return new MethodRef(methods[0]);
    }

    // Returns null if the field cannot be made accessible, which ends the search.
    private static Class lookupField(Class c, Field[] fld, String fieldName) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on c itself. Its NoSuchFieldException goes to
        // the caller, which then moves on to the superclass.
        fld[0] = c.getDeclaredField(fieldName);
        try {
            fld[0].setAccessible(true);
        }
        catch (SecurityException e) {
            c = null;
            fld[0] = null;
        }
        return c;
    }

    // Returns null if the method cannot be made accessible, which ends the search.
    private static Class lookupMethod(Class<?> c, Method[] mth, String methodName, Class... argumentTypes) throws NoSuchMethodException {
        // getDeclaredMethod sees only methods declared on c, of any access. NoSuchMethodException
        // makes the caller move on to the superclass.
        mth[0] = c.getDeclaredMethod(methodName, argumentTypes);
        try {
            mth[0].setAccessible(true);
        }
        catch (SecurityException e) {
            c = null;
            mth[0] = null;
        }
        return c;
    }

    public static MethodRef getMethodFromRef(ClassRef ref, String methodName, Class... argumentTypes) {
        if (ref == null || ref.clazz == null) {
            return new MethodRef(null);
        }
        return findMethod(ref.clazz, methodName, argumentTypes);
    }

    /**
     * Only public methods are found here, through getMethod, including inherited ones.
     * findMethodPrivileged instead searches declared methods of any access up the superclass
     * chain.
     */
    public static MethodRef findMethod(Class clazz, String methodName, Class... argumentTypes) {
        if (clazz == null) {
            return new MethodRef(null);
        }
        // Final copies so the anonymous PrivilegedAction can capture them.
        final Class searchType = clazz;
        final String methodName2 = methodName;
        final Class[] argumentTypes2 = argumentTypes;
        MethodRef result = (MethodRef) AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                return findPublicMethod(searchType, methodName2, argumentTypes2);
            }
        });
        return new MethodRef(result.method);
    }

    /**
     * No null check is needed: a null clazz skips the search loop and yields a MethodRef holding
     * null.
     */
    public static MethodRef findMethodPrivileged(Class clazz, String methodName, Class... argumentTypes) {
        final Class searchType = clazz;
        final String methodName2 = methodName;
        final Class[] argumentTypes2 = argumentTypes;
        MethodRef result = (MethodRef) AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                return findMethodInHierarchy(searchType, methodName2, argumentTypes2);
            }
        });
        return new MethodRef(result.method);
    }

    private static MethodRef findPublicMethod(Class<?> searchType, String methodName, Class... argumentTypes) {
        try {
            return new MethodRef(searchType.getMethod(methodName, argumentTypes));
        }
        catch (NoSuchMethodException e) {
            return new MethodRef(null);
        }
    }

    /**
     * Only public constructors of clazz itself with exactly these parameter types are matched; a
     * miss gives a ConstructorRef holding null.
     */
    public static ConstructorRef findConstructor(Class clazz, Class... argumentTypes) {
        if (clazz == null) {
            return new ConstructorRef(null);
        }
        final Class searchType = clazz;
        final Class[] argumentTypes2 = argumentTypes;
        return (ConstructorRef) AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                return lookupConstructor(searchType, argumentTypes2);
            }
        });
    }

    private static ConstructorRef lookupConstructor(Class<?> searchType, Class[] argumentTypes) {
        try {
            return new ConstructorRef(searchType.getConstructor(argumentTypes));
        }
        catch (NoSuchMethodException e) {
            return new ConstructorRef(null);
        }
    }

    /**
     * Depth first: the class itself, then each directly implemented interface with its own
     * superinterfaces, then the superclass chain. Example: for "java.util.List" starting at
     * ArrayList, the name of ArrayList does not match, so its interfaces are tried, and List is
     * returned. Returns null once the chain ends without a match.
     */
    public static Class findClassInHierarchy(Class<?> clazz, String className) {
        if (clazz == null) {
            return null;
        }
        if (clazz.getName().equals(className)) {
            return clazz;
        }
        Class[] interfaces = clazz.getInterfaces();
        for (Class interfaceClass : interfaces) {
            Class result = findClassInHierarchy(interfaceClass, className);
            if (result != null) {
                return result;
            }
        }
        return findClassInHierarchy(clazz.getSuperclass(), className);
    }

    public static void printArrayListInterfaces(String[] args) {
        // Prints the interfaces directly implemented by AbstractCollection, the superclass of
        // ArrayList's superclass.
        System.out.println(Arrays.toString(ArrayList.class.getSuperclass().getSuperclass().getInterfaces()));
    }

    public static <T extends AccessibleObject & Member> T makeAccessible(final T member) {
        // Public members are returned unchanged; only non-public ones get setAccessible(true),
        // inside a privileged block.
        if (!Modifier.isPublic(((Member) member).getModifiers())) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    member.setAccessible(true);
                    return null;
                }
            });
        }
        return member;
    }
}
