package org.jboss.ejb.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Test stand-in for the JBoss EJB client's proxy invocation handler, which the EJB proxy
 * interceptor recognizes by class name.
 */
public class EJBInvocationHandler implements InvocationHandler {
    public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
    }
}
