/*
 * Base for probes that handle XML elements on enter and exit and that may load compiled scripts
 * named in their configuration. The static helpers work on JDOM 2 elements through reflection.
 * Each resolves its Method or Constructor on first use, stores it in a static field and reuses it
 * afterwards. All of them are synchronized on the class, so resolution and use happen on one
 * thread at a time. readScriptConfig records, for each script name returned by getScriptNames, the
 * compiled class name of an enabled script, and getScript later loads that class through the
 * system class loader.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XmlProbeBase implements Cloneable {
    /**
     * Null until readScriptConfig runs with non-null script names; afterwards it maps a script
     * name to its compiled class name.
     */
    private Map<String, String> compiledClassNames;

    // JDOM 2 elements are accessed through reflection
    private static Method getAttributeMethod;
    private static Method setAttributeMethod;
    private static Method getChildrenMethod;
    private static Method getNameMethod;
    private static Constructor<?> elementConstructor;
    private static Method addContentMethod;

    public abstract void processEnter(Object element);

    public abstract void processExit(Object element);

    /**
     * The method is resolved from the class of the first element passed and reused afterwards, so
     * later elements must be instances of its declaring class. Reflection errors and exceptions
     * thrown by the call are rethrown as RuntimeException.
     */
    protected static synchronized String getAttribute(Object element, String name, String defaultValue){
        if (getAttributeMethod == null){
            try {
                getAttributeMethod = element.getClass().getMethod("getAttributeValue", String.class, String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            return (String)getAttributeMethod.invoke(element, name, defaultValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves setAttribute(String, String) on first use, in the same way as getAttribute.
     * Reflection errors and exceptions from the call are wrapped in RuntimeException.
     */
    protected static synchronized void setAttribute(Object element, String name, String value){
        if (setAttributeMethod == null){
            try {
                setAttributeMethod = element.getClass().getMethod("setAttribute", String.class, String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            setAttributeMethod.invoke(element, name, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    protected static synchronized void addContent(Object parent, Object child) {
        if (addContentMethod == null) {
            try {
                // The parameter type org.jdom2.Content is loaded by name, so the JDOM 2 classes
                // must be visible to this class's loader.
                Class<?> contentClass = Class.forName("org.jdom2.Content");
                addContentMethod = parent.getClass().getMethod("addContent", contentClass);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            addContentMethod.invoke(parent, child);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Child names are matched ignoring case, so "Method" and "METHOD" both match "method". The
     * result is a new list, empty when no child matches. getName is resolved on the parent's class
     * and then invoked on each child.
     */
    protected static synchronized List<Object> getChildrenByName(Object parent, String name) {
        if (getChildrenMethod == null) {
            try {
                getChildrenMethod = parent.getClass().getMethod("getChildren");
                getNameMethod = parent.getClass().getMethod("getName");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            List<Object> list = new ArrayList<Object>();
            for (Object child : (List)getChildrenMethod.invoke(parent)) {
                if (((String)getNameMethod.invoke(child)).equalsIgnoreCase(name)) {
                    list.add(child);
                }
            }
            return list;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an org.jdom2.Element through its String constructor, which is looked up by name on
     * the first call.
     */
    protected static synchronized Object createElement(String name) {
        if (elementConstructor == null) {
            try {
                Class<?> elementClass = Class.forName("org.jdom2.Element");
                elementConstructor = elementClass.getConstructor(String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }


        try {
            return elementConstructor.newInstance(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds compiledClassNames on each call with a non-null list of script names. A name counts
     * only when its child element has a script child whose enabled attribute is true and which
     * carries compiledClassName. For example, <x><script enabled="true"
     * compiledClassName="C"/></x> records x to C.
     */
    public void readScriptConfig(XMLElement element) throws IOException {
        String[] scriptNames = getScriptNames();
        if (scriptNames == null) {
            return;
        }
        compiledClassNames = new HashMap<String, String>();
        for (String scriptName : scriptNames) {
            XMLElement probeElement = XmlUtils.getChild(element, scriptName, false);
            if (probeElement == null) {
                continue;
            }
            XMLElement scriptElement = XmlUtils.getChild(probeElement, "script", false);
            if (scriptElement == null || !scriptElement.getBooleanAttribute("enabled", false)) {
                continue;
            }
            String compiledClassName = scriptElement.getStringAttribute("compiledClassName");
            if (compiledClassName != null) {
                compiledClassNames.put(scriptName, compiledClassName);
            }
        }
    }

    /**
     * Returns null when no compiled class name is recorded for the property, or when loading
     * fails. A failure is printed to standard error, and nothing is cached here, so the load is
     * tried again on every call.
     */
    protected final Script getScript(String propertyName) {
        String compiledClassName = getCompiledClassName(propertyName);
        if (compiledClassName != null) {
            try {
                return TriggerManager.getAgentScript(compiledClassName, ClassLoader.getSystemClassLoader());
            } catch (Throwable e) {
                System.err.println("Could not load script for probe property " + propertyName);
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    protected final String getCompiledClassName(String propertyName) {
        return compiledClassNames != null ? compiledClassNames.get(propertyName) : null;
    }

    /**
     * The default null makes readScriptConfig do nothing; overriding methods return the names of
     * their script elements.
     */
    public String[] getScriptNames() {
        return null;
    }

    /**
     * These defaults return null for any method name, and isInstrumented returns true for any
     * method name.
     */
    public Class[] getArgumentTypes(String methodName) {
        return null;
    }

    public String[] getArgumentNames(String methodName) {
        return null;
    }

    public Class getReturnType(String methodName) {
        return null;
    }


    public boolean isInstrumented(String methodName) {
        return true;
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares the compiledClassNames map with the
     * original. The catch does not run, because the class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
