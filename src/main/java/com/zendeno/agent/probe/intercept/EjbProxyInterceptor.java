/*
 * Defines hooks on JBoss EJB proxy creation and on JBoss and WebLogic JNDI lookups, and records in
 * the shared ClassModeCache the interface name a proxy class stands for, under mode 13.
 * registerProxyClass handles JBoss dynamic proxies, registerBusinessObjectProxy handles WebLogic
 * business-object proxies, and registerCurrentClass uses a name that setCurrentClass stored
 * earlier on the same thread. A proxy class for which no name is found is reserved with mode 0
 * instead.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Proxy;

public class EjbProxyInterceptor extends BaseInterceptor
{
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Each definition names the class, method and JVM descriptor to hook;
        // setEnterParameterIndices selects argument index 0, the Class parameter of doCreateProxy.
        return new InterceptionMethod[] {
            // JBoss
            new InterceptionDefinition("org.jboss.ejb.client.naming.ejb.EjbNamingContext", "doCreateProxy", "(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;", 4096)
                .setOwner("jbEjbProxy")
                .setEnterParameterIndices(new int[]{0}),
                
            new InterceptionDefinition("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1", "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", 5120)
                .setOwner("jbNaming"),
            
            // WebLogic
            new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 5120)
                .setOwner("wlNaming"),
                
        };
    }

    /**
     * Does nothing when the cache already has an entry for this proxy class.
     */
    public void registerProxyClass(Object proxy, Class clazz)
    {
        if (proxy != null) 
        {
            ClassModeCache cache = ClassModeCache.getInstance();
            
            if (cache.getEntry(proxy.getClass()) == null)
            {
                String realQualifiedName = findProxyInterfaceName(proxy);
                if (realQualifiedName == null)
                {
                    cache.reserve(proxy.getClass(), 0);
                }
                else 
                {
                    // The interface name is stored against the proxy class and its own name only
                    // when reserve returns true.
                    if (cache.reserve(proxy.getClass(), 13))
                    {
                        cache.store(proxy.getClass(), proxy.getClass().getName(), realQualifiedName, 13);
                    }
                }
            }
        }
    }
    
    /**
     * Example: interfaces {org.jboss.ejb.client.EJBObj, example.Calculator} give
     * example.Calculator; if every interface starts with org.jboss, the first one is used. Any
     * throwable, such as indexing an empty interface array, yields null.
     */
    private String findProxyInterfaceName(Object proxy) 
    {
        String realQualifiedName = null;
        
        try 
        {
            // JBoss
            if (isEjbProxy(proxy))
            {
                Class[] interfaces = proxy.getClass().getInterfaces();
                
                if (interfaces.length != 1) 
                {
                    for (Class interfaceClass : interfaces) 
                    {
                        if (!interfaceClass.getName().startsWith("org.jboss")) 
                        {
                            realQualifiedName = interfaceClass.getName();
                            break;
                        }
                    }
                    if (realQualifiedName == null) 
                    {
                        realQualifiedName = interfaces[0].getName();
                    }
                }
                else {
                    realQualifiedName = interfaces[0].getName();
                }
            }
            
            // WebLogic
            // see registerBusinessObjectProxy();
        }
        catch (Throwable th)
        {
        }
        
        return realQualifiedName;
    }

    /**
     * True for a java.lang.reflect.Proxy whose invocation handler is EJBInvocationHandler or a
     * subclass of it; the check walks the superclass chain and compares names, so the JBoss class
     * is never referenced directly.
     */
    private boolean isEjbProxy(Object proxy) 
    {
        if (proxy instanceof Proxy)
        {
            Class clazz = Proxy.getInvocationHandler(proxy).getClass();
            while (clazz != null) 
            {
                if (clazz.getName().equals("org.jboss.ejb.client.EJBInvocationHandler")) {
                    return true;
                }
                clazz = clazz.getSuperclass();
            }
        }
        
        return false;
    }

    /**
     * Per-thread name written by setCurrentClass and read by registerCurrentClass; it stays on the
     * thread until the next setCurrentClass call.
     */
    private ThreadLocal<String> currentClassName = new ThreadLocal<>();

    public void setCurrentClass(Class clazz, Object object, Class classLoaderClass)
    {
        // Keeps the name of classLoaderClass, not clazz; a null classLoaderClass clears it, and
        // registerCurrentClass then does nothing.
        currentClassName.set(classLoaderClass != null ? classLoaderClass.getName() : null);
    }
    
    /**
     * Unlike the other register methods, this one skips the getEntry check and relies on reserve
     * alone.
     */
    public void registerCurrentClass(Object proxy, Class clazz)
    {
        if (proxy != null)
        {
            String name = currentClassName.get();
            if (name != null) 
            {
                ClassModeCache cache = ClassModeCache.getInstance();
                if (cache.reserve(proxy.getClass(), 13))
                {
                    cache.store(proxy.getClass(), proxy.getClass().getName(), name, 13);
                }
            }
        }
    }

    /**
     * A proxy implementing weblogic.ejb.spi.BusinessObject is mapped to one of its other
     * interfaces; a proxy without it is reserved with mode 0.
     */
    public void registerBusinessObjectProxy(Object proxy, Class clazz)
    {
        if (proxy != null) 
        {
            ClassModeCache cache = ClassModeCache.getInstance();
            
            if (cache.getEntry(proxy.getClass()) == null)
            {
                String realQualifiedName = null;
                
                // WebLogic business object
                Class[] interfaces = proxy.getClass().getInterfaces();
                int businessObjectIndex = indexOfBusinessObject(interfaces);
                if (businessObjectIndex > -1)
                {
                    realQualifiedName = findOtherInterfaceName(interfaces, businessObjectIndex);
                }

                if (realQualifiedName == null)
                {
                    cache.reserve(proxy.getClass(), 0);
                }
                else 
                {
                    if (cache.reserve(proxy.getClass(), 13))
                    {
                        cache.store(proxy.getClass(), proxy.getClass().getName(), realQualifiedName, 13);
                    }
                }
            }
        }
    }

    /**
     * With exactly two interfaces, the non-business one wins. Otherwise the first non-business
     * interface not starting with weblogic is used, else the first non-business one; for example
     * {BusinessObject, weblogic.Stub, example.Cart} gives example.Cart. A lone BusinessObject
     * gives null.
     */
    private String findOtherInterfaceName(Class<?>[] interfaces, int businessObjectIndex)
    {
        String realQualifiedName = null;
        if (interfaces.length != 2) 
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                if (i != businessObjectIndex) 
                {
                    Class class1 = interfaces[i];
                    if (!class1.getName().startsWith("weblogic")) 
                    {
                        realQualifiedName = class1.getName();
                        break;
                    }
                }
            }
            if (realQualifiedName == null) 
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    if (i != businessObjectIndex) {
                        return interfaces[i].getName();
                    }
                }
            }
        }
        else {
            realQualifiedName = interfaces[businessObjectIndex == 0 ? 1 : 0].getName();
        }
        return realQualifiedName;
    }

    /**
     * Returns -1 when absent, which leaves the name null in the caller.
     */
    private int indexOfBusinessObject(Class<?>[] interfaces)
    {
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals("weblogic.ejb.spi.BusinessObject")) {
                return i;
            }
        }
        return -1;
    }

    
}
