package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.util.List;

/**
 * base class for holders of a probe that can be
 * injected into generated callee classes
 */
public abstract class ProbeBase implements InstrumentationTarget {

  protected Probe probe;

  /**
   * For each interceptor probe, sets the static "probe" field of its generated callee class.
   * Classes that are missing or fields that cannot be set are skipped without notice.
   */
  public static void injectProbes(List<ProbeBase> probeBases, String pkgPrefix) {
    for (ProbeBase probeBase : probeBases) {
      if (probeBase.getProbe() instanceof AbstractInterceptorProbe) {
        try {
          Class.forName(probeBase.buildCalleeName(pkgPrefix)).getField("probe").set(null, probeBase.getProbe());
        } catch (Throwable t) {
          // failures are ignored
        }
      }
    }
  }
  
  public abstract int getId();

  protected ProbeBase(Probe probe) {
    this.probe = probe;
  }

  public InterceptionMethod[] getInterceptionMethods2() {
    return probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null;
  }

  public Probe getProbe() {
    return probe;
  }

  public String buildCalleeName(String pkgPrefix) {
    return pkgPrefix + getProbeSuffix() + CALLEE_SUFFIX;
  }

  protected String getProbeSuffix() {
    // A negative id is marked with "M" so the class name contains no minus sign. For example, -5
    // gives "PM5" and 7 gives "P7".
    return "P" + (getId() < 0 ? "M" + (-getId()) : getId());
  }

  private static final String CALLEE_SUFFIX = "Callee";

}
