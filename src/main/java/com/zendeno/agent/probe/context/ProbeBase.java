package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.config.InterceptSpec;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.util.ArrayList;
import java.util.Arrays;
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
    return withAnnotated(probe, probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null);
  }

  /**
   * Adds the methods bound by the probe class's {@link InterceptAnnotation} (value, registration
   * and spec alike): one definition per named spec, its hook the spec's owner or else its name,
   * its flags the spec's flags or access. Without annotated specs the methods are returned as given.
   */
  protected static InterceptionMethod[] withAnnotated(Probe probe, InterceptionMethod[] methods) {
    InterceptAnnotation annotation = probe == null ? null : probe.getClass().getAnnotation(InterceptAnnotation.class);
    if (annotation == null) {
      return methods;
    }
    List<InterceptionMethod> all = new ArrayList<InterceptionMethod>();
    if (methods != null) {
      all.addAll(Arrays.asList(methods));
    }
    List<InterceptSpec> specs = new ArrayList<InterceptSpec>(Arrays.asList(annotation.value()));
    specs.add(annotation.registration());
    specs.add(annotation.spec());
    for (InterceptSpec spec : specs) {
      String owner = spec.owner().length() > 0 ? spec.owner() : spec.name();
      if (owner.length() > 0) {
        all.add(new InterceptionDefinition(null, spec.name(), null, spec.flags() | spec.access()).setOwner(owner));
      }
    }
    return all.toArray(new InterceptionMethod[all.size()]);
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
