package com.zendeno.agent.probe;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per class, a mode that says how the probes treat it (for example 2 servlet, 10/11 RMI client
 * and server class, 12 web service port, 13 EJB proxy, 0 nothing to map), and for some classes the
 * name under which they are shown. Classes are held weakly.
 */
public class ClassModeCache {

    private static final ClassModeCache INSTANCE = new ClassModeCache();

    private static final String FILTER_CLASS = "javax.servlet.Filter";
    private static final String SERVLET_CLASS = "javax.servlet.Servlet";
    private static final String JSP_CLASS = "javax.servlet.jsp.HttpJspPage";

    /**
     * Weak keys let a class be unloaded while it still has a mode here.
     */
    private final Map<Class, Integer> modes = new WeakHashMap<Class, Integer>();
    private final Map<Class, String[]> mappings = new WeakHashMap<Class, String[]>();

    public static ClassModeCache getInstance() {
        return INSTANCE;
    }

    /**
     * The mode of the class, or null if it has none yet.
     */
    public synchronized Integer getEntry(Class clazz) {
        return modes.get(clazz);
    }

    /**
     * Gives the class the mode unless it has one already; returns true only for the call that did.
     */
    public synchronized boolean reserve(Class clazz, int mode) {
        // An existing mode, even 0, makes this return false and leaves the entry unchanged.
        if (modes.containsKey(clazz)) {
            return false;
        }
        modes.put(clazz, mode);
        return true;
    }

    /**
     * Shows the class with the given class name under the mapped name.
     */
    public synchronized void store(Class clazz, String className, String mappedName, int mode) {
        // Unlike reserve, this replaces any mode the class already has.
        modes.put(clazz, mode);
        mappings.put(clazz, new String[] {className, mappedName});
    }

    /**
     * The web mode of a class: 5 for a JSP page, 2 for a servlet, 1 for a filter, 0 otherwise.
     */
    public int computeMode(Class clazz) {
        // HttpJspPage extends Servlet, so the JSP check has to come first; otherwise pages would
        // get 2.
        if (implementsInterface(clazz, JSP_CLASS)) {
            return 5;
        } else if (implementsInterface(clazz, SERVLET_CLASS)) {
            return 2;
        } else if (implementsInterface(clazz, FILTER_CLASS)) {
            return 1;
        }
        return 0;
    }

    /**
     * Compares names only, so no class of the servlet API is needed here. Super-interfaces are
     * searched by recursion and superclasses by the loop.
     */
    private static boolean implementsInterface(Class clazz, String interfaceName) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Class anInterface : c.getInterfaces()) {
                if (anInterface.getName().equals(interfaceName) || implementsInterface(anInterface, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
