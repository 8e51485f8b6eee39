package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.mbean.MBeanServerRegistrar;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import javax.management.MBeanServer;

public class MBeanServerInterceptor extends AbstractInterceptorProbe
{
    /**
     * Per-thread nesting depth; newMBeanServer can call itself through delegation, so only the
     * outermost call registers the server.
     */
    private ThreadLocal<DepthCounter> depthCounters = new ThreadLocal() {  
        protected DepthCounter createDepthCounter()
        {
            return new DepthCounter();
        }

        protected Object initialValue()
        {
            return createDepthCounter();
        }
    };

    public InterceptionMethod[] getInterceptionMethods()
    {
        return new InterceptionMethod[] {
            new InterceptionDefinition("javax/management/MBeanServerBuilder", "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;", 32)
                .setOwner("newMBeanServer")
        };
    }

    /**
     * Called on enter of an intercepted method; increases the nesting depth.
     *
     * @param clazz the class on which the method was called
     * @param reference the instance on which the method was called or null for static methods
     */
    public void enterMethod(Class clazz, Object reference)
    {
        depthCounters.get().increment();
    }

    /**
     * Called when an intercepted method ends with a throwable; decreases the nesting depth.
     *
     * @param throwable the thrown throwable
     * @param clazz the class on which the method was called
     */
    public void exitMethod(Throwable throwable, Class clazz)
    {
        // An exit by throwable still decrements so depth stays balanced; no server is registered.
        depthCounters.get().decrementReachesZero();
    }

    public void onServerCreated(MBeanServer mBeanServer, Class clazz)
    {       
        // The normal exit also decrements; registration runs only when the depth reaches 0.
        boolean reachedZero = depthCounters.get().decrementReachesZero();
        if (reachedZero)
        {
            MBeanServerRegistrar.register(mBeanServer);
        }
    }


    private static class DepthCounter
    {
        private int depth = 0;
        
        public void increment()
        {
            depth++;
        }
        
        /**
         * Returns true if the counter goes to zero
         */
        public boolean decrementReachesZero()
        {
            depth--;
            return depth == 0;
        }
    }

}
