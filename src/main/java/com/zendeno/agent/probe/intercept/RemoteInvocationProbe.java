package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.ProbeHandler.CallSite;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Reflection.FieldAccess;
import com.zendeno.agent.util.Reflection.FieldAccessor;
import com.zendeno.agent.util.ReflectiveMethod;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

/**
 * Thread-local probe that carries call sites between client and server sides of remote calls as
 * strings prefixed with the key, and enters or exits the matching interceptions on each thread.
 */
public class RemoteInvocationProbe extends BaseInterceptor
{
  public static final String PCS_KEY = "__ejt.pcs";

  private static final String DEFAULT_KEY = "__ejt.rcs";

  /**
   * Each thread gets its own state, so the cached reflective lookups and the entered call site
   * never cross threads.
   */
  private ThreadLocal<RemoteProbeState> state = new ThreadLocal() {
    /**
     * Creates a new state object for the thread.
     * @return thread state
     */
    protected RemoteProbeState createState()
    {
      return new RemoteProbeState();
    }

    protected Object initialValue() {
      return createState();
    }
  };

  /**
   * Prefix that marks this probe's entries among abbreviations and context data; the sender and
   * the receiver must use the same key.
   */
  private final String key;

  public RemoteInvocationProbe(String key)
  {
    this.key = key;
  }

  public RemoteInvocationProbe()
  {
    key = DEFAULT_KEY;
  }

  private RemoteProbeState currentState()
  {
    return state.get();
  }

  /**
   * Suppresses entering call sites in {@link #enterCallSite2} for the current thread.
   * @param cls intercepted class
   * @param conn intercepted object
   */
  public void suppress(Class cls, Object conn)
  {
    // Only a flag is set, with no counter, so nested suppress calls are undone by the first
    // resume.
    currentState().suppressed = true;
  }

  /**
   * Allows entering call sites in {@link #enterCallSite2} for the current thread again.
   * @param cls intercepted class
   */
  public void resume(Class cls)
  {
    currentState().suppressed = false;
  }

  /**
   * Adds the current call site, prefixed with the key, to the abbreviations of the given object.
   * @param cls intercepted class
   * @param conn intercepted object
   * @param abbrevs object whose {@code getAbbrevs} result receives the call site
   * @throws InvocationTargetException when a reflective call fails
   * @throws IllegalAccessException when a reflective call is not allowed
   */
  public void propagateAbbrev(Class cls, Object conn, Object abbrevs) throws InvocationTargetException, IllegalAccessException
  {
    if (isTracking())
    {
      RemoteProbeState jrps = currentState();

      // Nothing is propagated unless enterCallSite2 or injectContext has stored a call site on
      // this thread.
      CallSite cs = jrps.callSite;
      if (cs != null && abbrevs != null)
      {
        // The lookup result is cached per thread even when no method was found, so a class without
        // getAbbrevs is searched only once; the cache assumes the same class every time.
        if (jrps.getAbbrevsMethod == null)
        {
          jrps.getAbbrevsMethod = FieldAccess.findMethod(abbrevs.getClass(), "getAbbrevs", new Class[0]);
        }
        if (jrps.getAbbrevsMethod.method != null)
        {
          Object abbrev = jrps.getAbbrevsMethod.method.invoke(abbrevs);
          if (abbrev != null)
          {
            if (jrps.addAbbrevMethod == null)
            {
              jrps.addAbbrevMethod = FieldAccess.findMethod(abbrev.getClass(), "addAbbrev", Object.class);
            }
            if (jrps.addAbbrevMethod.method != null)
            {
              // The value is the key followed by the remote form of the call site;
              // findInterceptionDescriptor strips the key again on the receiving side.
              jrps.addAbbrevMethod.method.invoke(abbrev, key + cs.toRemoteString());
            }
          }
        }
      }
    }
  }

  /**
   * Searches the abbreviations reached through getAbbrevs and the abbrevs field for the first
   * string that starts with the key, and parses the rest; returns null when any step finds
   * nothing.
   */
  private InterceptionMethodDescriptor findInterceptionDescriptor(RemoteProbeState jrps, Object conn)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
  {
    if (conn != null)
    {
      if (jrps.outerAbbrevsMethod == null)
      {
        jrps.outerAbbrevsMethod = FieldAccess.findMethod(conn.getClass(), "getAbbrevs", new Class[0]);
      }
      if (jrps.outerAbbrevsMethod.method != null)
      {
        Object outerAbbrev = jrps.outerAbbrevsMethod.method.invoke(conn);
        if (outerAbbrev == null)
        {
          return null;
        }
        if (jrps.abbrevsFieldAccessor == null)
        {
          // outerAbbrev is non-null here, so its class can be searched for the field.
          jrps.abbrevsFieldAccessor = FieldAccess.findField(outerAbbrev.getClass(), "abbrevs");
        }
        if (jrps.abbrevsFieldAccessor.field != null)
        {
          Object abbrevs = jrps.abbrevsFieldAccessor.field.get(outerAbbrev);
          if (abbrevs instanceof Collection)
          {
            Collection abbrevCollection = (Collection)abbrevs;
            for (Object abbrev : abbrevCollection)
            {
              if (abbrev instanceof String)
              {
                String abbr = (String)abbrev;
                // Only the first matching string counts; later entries with the same key are
                // ignored.
                if (abbr.startsWith(key))
                {
                  // Parse the call site that follows the key:
                  return InterceptionMethodDescriptor.parse(abbr.substring(key.length()));
                }
              }
            }
          }
        }
      }
    }
    return null;
  }

  public void enterRemoteCall(Class cls, Object jrps, Object abbrevs) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException
  {
    if (isTracking())
    {
      RemoteProbeState state = currentState();
      InterceptionMethodDescriptor imd = findInterceptionDescriptor(state, abbrevs);
      if (imd != null)
      {
        // The handle is kept so that exitRemoteCall can close this interception.
        state.interception = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(imd);
      }
    }
  }

  public void exitRemoteCall(Class cls)
  {
    exitInterception();
  }

  public void enterFromAbbrevs(Class cls, Object jrps, Object[] args) throws InvocationTargetException, IllegalAccessException
  {
    if (isTracking() && args != null && args.length > 0)
    {
      Object lastArg = args[args.length - 1];
      if (lastArg instanceof Map)
      {
        Map abbrevs = (Map)lastArg;
        Object value = abbrevs.get(key);
        if (value instanceof String)
        {
          InterceptionMethodDescriptor imd = InterceptionMethodDescriptor.parse((String)value);
          RemoteProbeState state = currentState();
          // A call site already open on this thread means the request came from this side, so no
          // server interception is entered for it.
          if (imd != null && state.callSite == null)
          {
            state.interception = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(imd);
          }
        }
      }
    }
  }

  public void exitRemoteRequest(Class cls)
  {
    exitInterception();
  }

  /**
   * Shared by both exit paths; taking the handle resets it to zero, so a second exit without a new
   * enter does nothing.
   */
  private void exitInterception()
  {
    long interception = currentState().takeInterception();
    // Zero means no interception was entered on this thread.
    if (interception != 0)
    {
      getInterceptorRecorder().getThreadManager().exitInterceptionMethod(interception, null);
    }
  }

  /**
   * Enters a call site for the given class unless call sites are suppressed for this thread.
   * @param returnType method name passed to the call site
   * @param cls intercepted class
   * @param abbrevs intercepted object
   */
  public void enterCallSite2(String returnType, Class cls, Object abbrevs)
  {
    if (isTracking())
    {
      RemoteProbeState state = currentState();
      if (!state.suppressed)
      {
        // The method name given by the caller becomes the call site name, with the class name as
        // owner.
        state.callSite = getInterceptorRecorder().getThreadManager().enterCallSite(cls.getName(), returnType);
      }
    }
  }

  /**
   * Exits the call site entered by {@link #enterCallSite2}, if any.
   * @param returnType method name passed to the call site
   * @param cls intercepted class
   */
  public void exitCallSite2(String returnType, Class cls)
  {
    // The stored call site is taken and cleared even when the thread manager is not called, so
    // each enter has at most one exit.
    CallSite state = currentState().takeCallSite();
    if (state != null)
    {
      getInterceptorRecorder().getThreadManager().exitCallSite();
    }
  }

  /**
   * Enters a call site and stores it under the key in the context data map of the given object.
   * @param cls intercepted class
   * @param receiver intercepted object
   * @param ctx object that provides the context data map via {@code getContextData}
   * @throws InvocationTargetException when a reflective call fails
   * @throws IllegalAccessException when a reflective call is not allowed
   */
  public void injectContext(Class cls, Object receiver, Object ctx) throws InvocationTargetException, IllegalAccessException {
    if (isTracking()) {
      RemoteProbeState jrps = currentState();
      // The getContextData lookup is cached per thread after the first non-null context object.
      if (jrps.contextDataMethod == null && ctx != null) {
        jrps.contextDataMethod = FieldAccess.lookupMethod(ctx.getClass(), "getContextData", new Class[0]);
      }
      if (jrps.contextDataMethod != null && jrps.contextDataMethod.method != null) {
        Map contextData_m = (Map)jrps.contextDataMethod.method.invoke(ctx);
        if (contextData_m != null) {
          // The call site is entered only when a context map exists, so exitProcessing has nothing
          // to exit otherwise.
          jrps.callSite = getInterceptorRecorder().getThreadManager().enterCallSite(cls.getName(), "processInvocation");
          // The receiver finds this entry by the same key in enterFromAbbrevs, which reads it from
          // the last argument's map.
          contextData_m.put(key, jrps.callSite.toRemoteString());
        }
      }
    }
  }

  public void exitProcessing(Class cls) {
    CallSite state = currentState().takeCallSite();
    if (state != null)
    {
      getInterceptorRecorder().getThreadManager().exitCallSite();
    }
  }

  /**
   * {@inheritDoc}
   */
  public InterceptionMethod[] getInterceptionMethods()
  {
    // Each definition ties a target class, method and descriptor to a handler owner name; a null
    // descriptor leaves the signature unrestricted.
    return new InterceptionMethod[]{
        new InterceptionDefinition("weblogic/rjvm/MsgAbbrevJVMConnection","writeMsgAbbrevs",
          "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V",
          6144)
          .setOwner("wlWriteMsgAbbrevs")
          .setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest","sendOneWay",
          "()V",
          16640)
          .setOwner("client_sendOneWay"),

        new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest","sendReceive",
          null,
          16640)
          .setOwner("client_sendReceive"),

        new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest","sendAsync",
          null,
          16640)
          .setOwner("client_sendAsync"),

        new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef","invoke",
          "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
          16640)
          .setOwner("wlServer")
          .setEnterParameterIndices(new int[]{1}),

        new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef","invoke",
          "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
          16640)
          .setOwner("wlServer")
          .setEnterParameterIndices(new int[]{1}),

        new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef","invoke",
          "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
          16640)
          .setOwner("wlServer")
          .setEnterParameterIndices(new int[]{1}),

        new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl","lookup",
          "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
          16640)
          .setOwner("wlLookup"),

        new InterceptionDefinition("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver","processInvocation",
          "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
            16640)
            .setOwner("jbClient").setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler","invokeMethod",
            null,
            16640)
            .setOwner("jbServer")
            .withoutEnterParameters()
    };
  }

  /**
   * The thread-local state of remote invocations.
   */
  private static class RemoteProbeState
  {
    /**
     * Holds at most one open call site and one open interception per thread; a second enter before
     * the exit overwrites the first.
     */
    public CallSite callSite;
    public long interception;
    private boolean suppressed;

    private ReflectiveMethod contextDataMethod;
    private ReflectiveMethod getAbbrevsMethod;
    private ReflectiveMethod addAbbrevMethod;
    private ReflectiveMethod outerAbbrevsMethod;

    private FieldAccessor abbrevsFieldAccessor;

    public CallSite takeCallSite()
    {
      CallSite cs = callSite;
      callSite = null;
      return cs;
    }

    public long takeInterception()
    {
      long i = interception;
      // Zero marks "no interception", which exitInterception relies on.
      interception = 0;
      return i;
    }
  }
}
