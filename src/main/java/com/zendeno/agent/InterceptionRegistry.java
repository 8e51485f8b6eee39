/*
 * Keeps a static table of intercepted classes keyed by numeric class id and sends instrumentation
 * events for those ids to each class's InterceptionCallback. registerInterceptedClasses assigns
 * the ids and swaps in a new table. It then passes the classes to native code, together with
 * reflective handles to the descriptor fields and to isInterceptedClass; registerAnnotatedClasses
 * passes annotation-name maps to native code in the same way. At run time onEnter, onExit and
 * onException look up the id in the shared table, and setEnabled(false) silences all three.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.ClassAnnotationInfo;
import com.zendeno.agent.util.Utf8StringMap;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class InterceptionRegistry
{
    /**
     * Gates only onEnter, onExit and onException; isInterceptedClass and both registration methods
     * ignore it.
     */
    private static boolean enabled = true;

    @SuppressWarnings("unchecked")
    private static IdKeyedHashMap<InterceptedClass> interceptedClasses = new IdKeyedHashMap<InterceptedClass>();

    /**
     * Starts at 1 and only grows, so no id goes to a second class: after registering A and B (ids
     * 1 and 2), the next new class gets 3.
     */
    private static int nextClassId = 1;

    /**
     * Receives the classes to register, Field handles for ClassDescriptor.a to d and
     * InterceptedClass.e, and the class and Method of isInterceptedClass, all built in
     * registerInterceptedClasses.
     */
    private native static void registerInterceptionAnnotations0(InterceptedClass[] interceptedClasses,
                                                                Field nameField, Field interceptableField,
                                                                Field activeField, Field syntheticField,
                                                                Field classIdField,
                                                                Class classDescriptorInvoker,
                                                                Method matchesMethod);


    private native static void addAnnotatedClassNames0(Method getMethod,
                                                       Utf8StringMap<ClassAnnotationInfo> methodAnnotatedClasses,
                                                       Utf8StringMap<ClassAnnotationInfo> classAnnotatedClasses,
                                                       Utf8StringMap<ClassAnnotationInfo> fieldAnnotatedClasses,
                                                       ByteBuffer buffer, int bufferSize, Method reflectGetMethod);


    public static void setEnabled(boolean enabled)
    {
        InterceptionRegistry.enabled = enabled;
    }

    /**
     * Wraps each name map in a Utf8StringMap and passes all three to native code in one call; if
     * the lookup of ClassAnnotationInfo.a throws NoSuchMethodException, the trace is printed and
     * the native call is skipped.
     */
    public static void registerAnnotatedClasses(Map<String, ClassAnnotationInfo> methodAnnotatedClasses,
                                                Map<String, ClassAnnotationInfo> classAnnotatedClasses,
                                                Map<String, ClassAnnotationInfo> fieldAnnotatedClasses)
    {
        try
        {
            Utf8StringMap<ClassAnnotationInfo> methodAnnotationNameMap = new Utf8StringMap<ClassAnnotationInfo>(methodAnnotatedClasses);
            Utf8StringMap<ClassAnnotationInfo> classAnnotationNameMap = new Utf8StringMap<ClassAnnotationInfo>(classAnnotatedClasses);
            Utf8StringMap<ClassAnnotationInfo> fieldAnnotationNameMap = new Utf8StringMap<ClassAnnotationInfo>(fieldAnnotatedClasses);

            // One direct buffer serves all three maps, so it is sized to the longest key of any of
            // them: longest keys of 40, 25 and 12 give capacity 40.
            int bufferSize = Math.max(Math.max(classAnnotationNameMap.getMaxKeyLength(),
                                               methodAnnotationNameMap.getMaxKeyLength()),
                                      fieldAnnotationNameMap.getMaxKeyLength());
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            // An empty map is passed as null, not as an empty map.
            addAnnotatedClassNames0(ClassAnnotationInfo.class.getMethod("a", String.class, String.class),
                                    methodAnnotationNameMap.size() > 0 ? methodAnnotationNameMap : null,
                                    classAnnotationNameMap.size() > 0 ? classAnnotationNameMap : null,
                                    fieldAnnotationNameMap.size() > 0 ? fieldAnnotationNameMap : null,
                                    buffer, buffer.capacity(), Utf8StringMap.reflectGetMethod()
            );
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Each incoming class takes the id of an equal class already in the table, or a fresh one, and
     * setClassId changes the passed objects themselves. Example: table {1:A, 2:B}, input {A2, C}
     * with A2 equal to A; A2 gets 1 and C gets 3, native code receives A2 and C, and the new table
     * is {1:A2, 3:C, 2:B}.
     */
    public static void registerInterceptedClasses(Set<InterceptedClass> _interceptedClasses)
    {
        try
        {
            IdKeyedHashMap<InterceptedClass> newInterceptedClasses = new IdKeyedHashMap<InterceptedClass>();
            // InterceptedClass equality also compares the active flag, so a class whose active
            // flag changed finds no match here and gets a fresh id.
            Map<InterceptedClass, InterceptedClass> oldHashes = getInterceptedClassMap();
            for (InterceptedClass interceptedClass : _interceptedClasses)
            {
                InterceptedClass oldInterceptedClass = oldHashes.get(interceptedClass);
                if (oldInterceptedClass == null)
                {
                    interceptedClass.setClassId(nextClassId++);
                }
                else
                {
                    interceptedClass.setClassId(oldInterceptedClass.getClassId());
                }
                newInterceptedClasses.put(interceptedClass.getClassId(), interceptedClass);
            }

            // Built before the dropped classes are added back, so native code receives only the
            // classes passed in.
            InterceptedClass[] mergedClasses = toClassArray(newInterceptedClasses);

            // Dropped classes keep their old ids in the table, so events still arriving for those
            // ids are dispatched.
            for (InterceptedClass interceptedClass : oldHashes.keySet())
            {
                if (!_interceptedClasses.contains(interceptedClass))
                {
                    newInterceptedClasses.put(interceptedClass.getClassId(), interceptedClass);
                }
            }

            // The swap comes before the reflective lookups below, so a NoSuchFieldException or
            // NoSuchMethodException leaves the new table in place without the native call.
            interceptedClasses = newInterceptedClasses;

            // These names must match the field declarations; renaming a field makes
            // getDeclaredField throw and skips the native call.
            registerInterceptionAnnotations0(mergedClasses,
                                             ClassDescriptor.class.getDeclaredField("a"),
                                             ClassDescriptor.class.getDeclaredField("b"),
                                             ClassDescriptor.class.getDeclaredField("c"),
                                             ClassDescriptor.class.getDeclaredField("d"),
                                             InterceptedClass.class.getDeclaredField("e"),
                                             InterceptionRegistry.class,
                                             InterceptionRegistry.class.getMethod("isInterceptedClass", int.class,
                                                                                  String.class, String.class)
            );
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passed to native code by name and signature. Returns the handler's matches result for the
     * class descriptor, or false when the id is unknown or the class has no handler.
     */
    public static boolean isInterceptedClass(int classId, String name, String signature)
    {
        InterceptedClass interceptedClass = interceptedClasses.get(classId);
        if (interceptedClass != null)
        {
            if (interceptedClass.getHandler() != null)
            {
                return interceptedClass.getHandler().matches(interceptedClass.getDescriptor(), name, signature);
            }
        }
        return false;
    }

    /**
     * Maps each current class to itself, so an equal incoming class works as a key to fetch the
     * stored instance and reuse its id.
     */
    private static Map<InterceptedClass, InterceptedClass> getInterceptedClassMap()
    {
        Map<InterceptedClass, InterceptedClass> oldHashes = new HashMap<InterceptedClass, InterceptedClass>();
        for (InterceptedClass interceptedClass : interceptedClasses.values())
        {
            oldHashes.put(interceptedClass, interceptedClass);
        }
        return oldHashes;
    }


    /**
     * The array follows the IdKeyedHashMap's value iteration order.
     */
    private static InterceptedClass[] toClassArray(IdKeyedHashMap<InterceptedClass> newInterceptedClasses)
    {
        InterceptedClass[] mergedClasses = new InterceptedClass[newInterceptedClasses.size()];
        int i = 0;
        for (InterceptedClass interceptedClass : newInterceptedClasses.values())
        {
            mergedClasses[i++] = interceptedClass;
        }
        return mergedClasses;
    }

    /**
     * An unknown id is ignored. Any Throwable from the lookup or the handler goes to
     * ProbeHandler.handleThrowable and does not propagate to the caller.
     */
    public static void onEnter(int classId, Class cls, String name, String desc, String searchName, Object thisObject, Object[] parameters)
    {
        if (!enabled)
        {
            return;
        }

        try
        {
            InterceptedClass interceptedClass = interceptedClasses.get(classId);
            if (interceptedClass != null)
            {
                interceptedClass.handler.onEnter(interceptedClass, thisObject, cls, name, desc, searchName, parameters);
            }
        }
        catch (Throwable throwable)
        {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    /**
     * Same lookup and error handling as onEnter, with the method's result as the first argument.
     */
    public static void onExit(Object result, int classId, Class cls, String name, String desc, String searchName)
    {
        if (!enabled)
        {
            return;
        }

        try
        {
            InterceptedClass interceptedClass = interceptedClasses.get(classId);
            if (interceptedClass != null)
            {
                interceptedClass.handler.onExit(interceptedClass, cls, name, desc, searchName, result);
            }
        }
        catch (Throwable throwable)
        {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    /**
     * Same lookup and error handling as onEnter, with the thrown Throwable as the first argument.
     */
    public static void onException(Throwable th, int classId, Class cls, String name, String desc, String searchName)
    {
        if (!enabled)
        {
            return;
        }
        try
        {
            InterceptedClass interceptedClass = interceptedClasses.get(classId);
            if (interceptedClass != null)
            {
                interceptedClass.handler.onException(interceptedClass, cls, name, desc, searchName, th);
            }
        }
        catch (Throwable throwable)
        {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    /**
     * Equality and hash use the descriptor and the interceptable and synthetic flags but not
     * active, so descriptors that differ only in activity are equal and hash alike.
     */
    public static class ClassDescriptor
    {
        // the field names are looked up reflectively and handed to the native agent

        // the descriptor of the class
        protected String a;

        // interceptable
        protected boolean b;

        // active
        protected boolean c;

        // synthetic
        protected boolean d;

        /**
         * A descriptor that already ends in ';' is stored unchanged; a dotted name is converted,
         * so "java.lang.String" becomes "Ljava/lang/String;".
         */
        public ClassDescriptor(String descriptor, boolean interceptable, boolean active, boolean isSynthetic)
        {
            this.b = interceptable;
            this.c = active;
            d = isSynthetic;
            if (descriptor.endsWith(";"))
            {
                this.a = descriptor;
            }
            else
            {
                this.a = "L" + descriptor.replace('.', '/') + ";";
            }
        }

        public ClassDescriptor(ClassDescriptor classDescriptor)
        {
            this.b = classDescriptor.b;
            this.c = classDescriptor.c;
            this.d = classDescriptor.d;
            this.a = classDescriptor.a;
        }

        /**
         * Returns the descriptor of the class in the VM (L_package_name_;).
         *
         * @return the descriptor in VM style
         */
        public String getDescriptor()
        {
            return a;
        }

        /**
         * Sets whether the filter rules for this class are active.
         *
         * @param active <true/> iff this part of the filter rules is active
         */
        public void setActive(boolean active)
        {
            this.c = active;
        }

        /**
         * Returns whether this instrumentation filter rule class group is active.
         *
         * @return <true/> iff this part of the filter rules is active
         */
        public boolean isActive()
        {
            return c;
        }

        /**
         * Tells whether this class descriptor is synthetic.
         *
         * @return <true/> if this class is synthetic
         */
        public boolean isSynthetic()
        {
            return d;
        }

        /**
         * Leaves out c (active), matching hashCode; InterceptedClass.equals adds that check.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof ClassDescriptor)) return false;

            ClassDescriptor classDescriptor = (ClassDescriptor) o;

            if (d != classDescriptor.d) return false;
            if (b != classDescriptor.b) return false;
            if (!a.equals(classDescriptor.a)) return false;

            return true;
        }

        /**
         * With interceptable true and synthetic false this gives 31 * (31 * a.hashCode() + 1);
         * because c is left out, setActive never changes the hash.
         */
        @Override
        public int hashCode()
        {
            int result = a.hashCode();
            result = 31 * result + (b ? 1 : 0);
            result = 31 * result + (d ? 1 : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return a;
        }
    }

    /**
     * The registry catches any Throwable around the three event methods, and matches supplies the
     * answer of isInterceptedClass.
     */
    public interface InterceptionCallback
    {
        void onEnter(InterceptedClass interceptedClass, Object thisObject, Class cls, String name, String queryName, String desc,
                     Object[] parameters) throws Throwable;

        void onExit(InterceptedClass interceptedClass, Class cls, String name, String queryName, String desc, Object nativeResult)
                throws Throwable;

        void onException(InterceptedClass interceptedClass, Class cls, String name, String queryName, String desc, Throwable th)
                throws Throwable;

        boolean matches(String classDescriptor, String methodName, String methodSignature);
    }

    /**
     * Its equals also compares c, but hashCode is inherited and ignores c, so objects it calls
     * equal still hash alike.
     */
    public static class InterceptedClass extends ClassDescriptor
    {
        // the class id; the field name is looked up reflectively
        private int e;

        private InterceptionCallback handler;

        /**
         * The id stays 0 until registerInterceptedClasses assigns one, and the handler stays null
         * until setHandler is called.
         */
        public InterceptedClass(ClassDescriptor classDescriptor)
        {
            super(classDescriptor);
        }

        public InterceptionCallback getHandler()
        {
            return handler;
        }

        public void setHandler(InterceptionCallback handler)
        {
            this.handler = handler;
        }

        public int getClassId()
        {
            return e;
        }

        public void setClassId(int classId)
        {
            this.e = classId;
        }

        /**
         * The cast runs only after super.equals has returned true, which requires other to be a
         * ClassDescriptor.
         */
        @Override
        public boolean equals(Object other)
        {
            return super.equals(other) && ((ClassDescriptor) other).c == c;
        }

        public boolean isInterceptable()
        {
            return b;
        }
    }
}
