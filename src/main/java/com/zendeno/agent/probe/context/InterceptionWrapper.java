/*
 * Holds a probe with a numeric id and forwards the enter, exit and exception-exit callbacks to it
 * as an InterceptorProbe, supplying the optional ProbeContext2. Without a context the wrapper
 * reports itself as recording and enabled for every class; with one, both answers come from the
 * context.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

/**
 * forwards interceptions to an interceptor probe,
 * passing an optional shared context
 */
public class InterceptionWrapper extends ProbeBase {

  private ProbeContext2 context;

  private int id;

  public InterceptionWrapper(Probe probe, int id) {
    super(probe);
    this.id = id;
  }

  /**
   * The context is also handed to a BaseProbe here, so the probe and the wrapper refer to the same
   * one; the two-argument constructor leaves the context null.
   */
  public InterceptionWrapper(Probe probe, ProbeContext2 context, int id) {
    this(probe, id);
    this.context = context;
    if (probe instanceof BaseProbe) {
      ((BaseProbe) probe).setContext(this.context);
    }
  }

  /**
   * The probe must be an InterceptorProbe, otherwise the cast throws ClassCastException on every
   * callback.
   */
  public void onEnter(Object caller, Class callerClass, String methodName, String className, String methodSignature,
                      Object[] parameters) throws Throwable {
    ((InterceptorProbe) probe).interceptionEnter(context, caller, callerClass, methodName, className, methodSignature, parameters);
  }

  public void onExit(Class callerClass, String methodName, String className, String methodSignature, Object returnValue) throws Throwable {
    ((InterceptorProbe) probe).interceptionExit(context, callerClass, methodName, className, methodSignature, returnValue);
  }

  public void onExceptionExit(Class callerClass, String methodName, String className, String methodSignature,
                              Throwable exception) throws Throwable {
    ((InterceptorProbe) probe).interceptionExceptionExit(context, callerClass, methodName, className, methodSignature, exception);
  }

  public boolean isRecording() {
    return context == null ? true : context.isRecording();
  }

  @Override
  public int getId() {
    return id;
  }

  public boolean isEnabledFor(String className) {
    return context == null ? true : context.isEnabledFor(className);
  }
}
