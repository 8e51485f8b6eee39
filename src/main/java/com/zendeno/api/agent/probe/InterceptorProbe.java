/*
 * Extends Probe with the list of methods to intercept and three callbacks: one on entry with the
 * receiver and arguments, one on normal exit with the return value, and one on exit by exception.
 */
package com.zendeno.api.agent.probe;

/**
 * A probe that is called around the methods it names in getInterceptionMethods.
 */
public interface InterceptorProbe extends Probe {

    InterceptionMethod[] getInterceptionMethods();

    void interceptionEnter(InterceptorContext context, Object object, Class caller, String className, String methodName, String methodSignature, Object[] args) throws Throwable;

    void interceptionExit(InterceptorContext context, Class caller, String className, String methodName, String methodSignature, Object ret) throws Throwable;

    void interceptionExceptionExit(InterceptorContext context, Class caller, String className, String methodName, String methodSignature, Throwable exception) throws Throwable;
}
