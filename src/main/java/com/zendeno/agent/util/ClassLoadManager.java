package com.zendeno.agent.util;

import com.zendeno.agent.Agent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads script classes from the agent's script directory, with one class loader per parent class
 * loader, so a script sees the classes of the code it runs for. A new manager has new loaders and
 * so loads new versions of the script classes.
 */
public class ClassLoadManager {

    /**
     * Parents are weak keys and loaders weak values, so neither keeps a parent's classes alive. A
     * collected loader is created again on the next request, which loads the script classes
     * afresh.
     */
    private final Map<ClassLoader, WeakReference<ClassLoader>> scriptLoaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();

    public synchronized Class loadClass(String className, ClassLoader parent) throws ClassNotFoundException {
        WeakReference<ClassLoader> ref = scriptLoaders.get(parent);
        ClassLoader loader = ref == null ? null : ref.get();
        if (loader == null) {
            loader = createLoader(parent);
            scriptLoaders.put(parent, new WeakReference<ClassLoader>(loader));
        }
        // Passing true runs the class's static initializers when it is first loaded by this
        // loader.
        return Class.forName(className, true, loader);
    }

    /**
     * Without a script directory, scripts are loaded by the parent itself.
     */
    private static ClassLoader createLoader(ClassLoader parent) {
        String scriptDir = Agent.getScriptDir();
        if (scriptDir == null || !new File(scriptDir).isDirectory()) {
            return parent;
        }
        try {
            // Scripts are looked up in the parent first, as URLClassLoader delegates before
            // searching the directory.
            return new URLClassLoader(new URL[] {new File(scriptDir).toURI().toURL()}, parent);
        } catch (MalformedURLException e) {
            return parent;
        }
    }
}
