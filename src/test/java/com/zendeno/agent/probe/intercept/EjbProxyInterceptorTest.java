/*
 * Calls only the exit side of the naming hook, giving it each lookup result: a JBoss EJB client
 * proxy and a plain JDK proxy. It then reads back the mode that the interceptor cached for each
 * proxy's class in the shared ClassModeCache.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.callee.PM38Callee;
import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.ProbeAgent;
import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * JBoss naming lookups through the EJB proxy interceptor's callee: only EJB client proxies are
 * shown under their business interface.
 */
public class EjbProxyInterceptorTest {

    /**
     * Empty business interface for the EJB proxy to implement.
     */
    public interface OrderService {
    }

    @Test
    public void onlyEjbProxiesMapped() throws Throwable {
        // No probe names: only the running agent is needed for the interceptor's callee.
        ProbeAgent.start();
        Object ejbProxy = EJBClient.createProxy(new StatelessEJBLocator<>(OrderService.class, "shop", "orders", "OrderBean", ""));
        Object otherProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Callable.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        // Takes the looked-up object first and the hooked class second.
        PM38Callee.__ejt_i_exit_jbNaming(ejbProxy, Object.class);
        PM38Callee.__ejt_i_exit_jbNaming(otherProxy, Object.class);

        // Each generated proxy class gets its own cache entry: 13 for the EJB proxy's class, 0 for
        // the JDK proxy's class.
        assertEquals(Integer.valueOf(13), ClassModeCache.getInstance().getEntry(ejbProxy.getClass()));
        assertEquals(Integer.valueOf(0), ClassModeCache.getInstance().getEntry(otherProxy.getClass()));
    }
}
