package com.zendeno.agent.probe.context;

/**
 * Receives the calls of the interception hooks for the methods registered for it.
 */
public interface InstrumentationTarget {

    void onEnter(Object caller, Class callerClass, String methodName, String className, String methodSignature, Object[] args) throws Throwable;

    void onExit(Class callerClass, String methodName, String className, String methodSignature, Object retVal) throws Throwable;

    /**
     * Called in place of onExit when the intercepted method throws; throwable is what it threw.
     */
    void onExceptionExit(Class callerClass, String methodName, String className, String methodSignature, Throwable throwable) throws Throwable;

    boolean isEnabledFor(String className);
}
