/*
 * Immutable set of seven flags, one per kind of call site to track, fixed at construction and
 * exposed through getters with no further logic.
 */
package com.zendeno.api.agent;

/**
 * Which kinds of thread and remote call sites are tracked while CPU or allocation data is recorded.
 */
public class TrackingOptions {

    private final boolean threadStart;
    private final boolean executors;
    private final boolean awt;
    private final boolean swt;
    private final boolean rmi;
    private final boolean remoteEjb;
    private final boolean webServices;

    /**
     * All seven parameters are booleans stored by position (thread start, executors, AWT, SWT,
     * RMI, remote EJB, web services), so a call site that swaps two still compiles.
     */
    public TrackingOptions(boolean threadStart, boolean executors, boolean awt, boolean swt, boolean rmi, boolean remoteEjb, boolean webServices) {
        this.threadStart = threadStart;
        this.executors = executors;
        this.awt = awt;
        this.swt = swt;
        this.rmi = rmi;
        this.remoteEjb = remoteEjb;
        this.webServices = webServices;
    }

    public boolean isThreadStart() {
        return threadStart;
    }

    public boolean isExecutors() {
        return executors;
    }

    public boolean isAwt() {
        return awt;
    }

    public boolean isSwt() {
        return swt;
    }

    public boolean isRmi() {
        return rmi;
    }

    public boolean isRemoteEjb() {
        return remoteEjb;
    }

    public boolean isWebServices() {
        return webServices;
    }
}
