package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandler.CallSite;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.config.InterceptSpec;
import com.zendeno.agent.probe.config.InterceptValueType;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.jdbc.ServletProbe;
import com.zendeno.agent.probe.jdbc.WebServiceProbe;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.google.common.collect.MapMaker;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Thread start and run are bound through the annotation in addition to the definitions below.
 */
@InterceptAnnotation({
  @InterceptSpec(
    name = "start",
    access = 6144),
  @InterceptSpec(
    name = "run",
    returnType = InterceptValueType.VOID,
    access = 16384)
})
public class ExecutorProbe extends AbstractInterceptorProbe
{
  // Set by createInstance; the static apply methods do nothing until it is set.
  private static volatile ExecutorProbe instance;

  private static final String SUBMIT = "submit";
  private static final String INVOKE_ALL = "invokeAll";
  private static final String INVOKE_ANY = "invokeAny";
  private static final String SCHEDULE = "schedule";

  public static final int TYPE_NONE = 0;
  public static final int TYPE_THREAD_START = 1;
  // Shares the value 1 with TYPE_THREAD_START, so both select the same flag.
  public static final int TYPE_THREAD_START_ALT = 1;
  public static final int TYPE_EXECUTORS = 2;
  public static final int TYPE_AWT = 3;
  public static final int TYPE_SWT = 4;
  public static final int TYPE_RMI = 5;
  public static final int TYPE_REMOTE_EJB = 6;
  public static final int TYPE_WEB_SERVICES = 7;

  private final RmiProbe threadTracker;
  private final WebServiceProbe memoryTracker;
  private final ServletProbe monitorTracker;
  private final RemoteInvocationProbe remoteTracker;

  // Maps each submitted task object to the call site that created it, until its executions are
  // used up; all access is synchronized on this map.
  private static final ReferenceKeyMap<Object, CallSite> callSites = new ReferenceKeyMap<Object, CallSite>();

  // Weak keys let retransformed classes be unloaded; the map only records that a class was
  // handled.
  private static final Map<Class, Boolean> retransformed = new MapMaker().weakKeys().makeMap();

  // Indexed by the type constants 0 to 7; setEnabledTypes ignores values outside that range.
  private final boolean[] enabledTypes = new boolean[8];

  private boolean hasOptions = false;

  private boolean enabledFlag = false;

  private boolean active = false;

  private ThreadLocal<ThreadState> threadState = new ThreadLocal(){
    /**
     * Creates a new state object for the thread.
     * @return thread state
     */
    protected ThreadState createState()
    {
      return new ThreadState();
    }

    protected Object initialValue() {
      return createState();
    }
  };

  private interface SiteFactory
  {
    /**
     * Creates a new call site.
     * @param cacheable indicates if the call site can be cached
     * @return the new call site
     */
    CallSite newCallSite(boolean cacheable);
  }

  private static class PendingEntry {
    long startTime;
    int type;

    private PendingEntry(long startTime, int type) {
      this.startTime = startTime;
      this.type = type;
    }
  }

  // Per-thread nesting depth for submit-like calls and a stack of open interceptions, one slot per
  // recordEnter.
  private static class ThreadState {
    int depth;
    /**
     * Null entries are pushed too, so every enter is matched by exactly one pop.
     */
    ArrayList<PendingEntry> pending = new ArrayList<PendingEntry>(2);

    public boolean hasType(int type) {
      for (int i = 0; i < pending.size(); i++) {
        PendingEntry e = pending.get(i);
        if (e != null && e.type == type) {
          return true;
        }
      }
      return false;
    }

    public void push(PendingEntry entry) {
      pending.add(entry);
    }

    public PendingEntry pop() {
      int index = pending.size() - 1;
      if (index == -1) {
        return null;
      }
      PendingEntry entry = pending.remove(index);
      return entry;
    }

    public boolean enterDepth() {
      // True only for the outermost call; inner calls made by the same executor do not register
      // the task again.
      return depth++ == 0;
    }

    public void exitDepth() {
      // Never drops below zero, so an exit without a matching enter has no effect.
      if (depth > 0) {
        depth--;
      }
    }
  }

  private static final SiteFactory typedSiteFactory = new SiteFactory()
  {
    public CallSite newCallSite(boolean cacheable)
    {
      CallSite cs = acquireCallSite(cacheable);
      if (cs != null)
      {
        cs.setType(TYPE_THREAD_START);
      }
      return cs;
    }
  };

  private static final SiteFactory plainSiteFactory = new SiteFactory()
  {
    public CallSite newCallSite(boolean cacheable)
    {
      return acquireCallSite(cacheable);
    }
  };

  private static final SiteFactory multipleSiteFactory = new SiteFactory()
  {
    public CallSite newCallSite(boolean cacheable)
    {
      CallSite cs = acquireCallSite(cacheable);

      if (cs != null)
      {
        cs.setMultipleExecution();
      }

      return cs;
    }
  };

  public static ExecutorProbe createInstance(RmiProbe rmiProbe, WebServiceProbe webServiceProbe, ServletProbe servletProbe, RemoteInvocationProbe remoteInvocationProbe)
  {
    instance = new ExecutorProbe(rmiProbe, webServiceProbe, servletProbe, remoteInvocationProbe);
    return instance;
  }

  /**
   * Creates the probe with the probes whose tracking it switches on and off.
   * @param threadTracker probe tracked with the RMI type
   * @param memoryTracker probe tracked with the web services type
   * @param monitorTracker probe tracked with the web services type
   * @param remoteTracker probe tracked with the remote EJB type
   */
  private ExecutorProbe(RmiProbe threadTracker, WebServiceProbe memoryTracker, ServletProbe monitorTracker, RemoteInvocationProbe remoteTracker)
  {
    this.threadTracker = threadTracker;
    this.memoryTracker = memoryTracker;
    this.monitorTracker = monitorTracker;
    this.remoteTracker = remoteTracker;
  }

  /**
   * Registers a thread start call site for the given instance.
   * @param cls intercepted class
   * @param runnable intercepted instance
   */
  public void enterTyped(Class cls, Object runnable)
  {
    if (isTypeEnabled(TYPE_THREAD_START))
    {
      resolveCallSite(runnable, typedSiteFactory, null, true);
    }
  }

  /**
   * Enters the interception for the call site registered for the given instance
   * if thread start, executor or SWT tracking is enabled.
   * @param cls intercepted class
   * @param callable intercepted instance
   */
  public void enterPlain(Class cls, Object callable)
  {
    // The task is looked up and registered only if one of these three types is enabled, yet a
    // stack slot is pushed in every case.
    recordEnter(callable, isTypeEnabled(TYPE_EXECUTORS)
        || isTypeEnabled(TYPE_THREAD_START)
        || isTypeEnabled(TYPE_SWT), true);
  }

  /**
   * Exits the most recently entered interception.
   * @param cls intercepted class
   */
  public void exitTyped(Class cls)
  {
    exitInterception();
  }

  /**
   * Enters the interception for the call site registered for the given instance
   * if executor tracking is enabled.
   * @param cls intercepted class
   * @param executorService intercepted instance
   */
  public void enterMultiple(Class cls, Object executorService)
  {
    recordEnter(executorService, isTypeEnabled(TYPE_EXECUTORS), true);
  }

  /**
   * Exits the most recently entered interception.
   * @param cls intercepted class
   */
  public void exitPlain(Class cls)
  {
    exitInterception();
  }

  private static CallSite acquireCallSite(boolean cacheable)
  {
    // Builds the call site from the current thread's stack; the cacheable flag is passed through
    // as given.
    return ProbeHandler.getCallSite0(ZendeNoThreadManager.getZendeNoThreadManager().threadId, cacheable);
  }

  private boolean isTypeEnabled(int type)
  {
    // A type counts as enabled only while call tree recording is running.
    return InstrumentationCallee.isCallTreeRecording() && enabledTypes[type];
  }

  // Pushes one entry per call, null when nothing is entered, so exitInterception stays balanced.
  private void recordEnter(Object instance, boolean enabled, boolean doThreadProcessing) {
    ThreadState state = threadState.get();
    PendingEntry entry = null;
    if (enabled) {
      CallSite cs = removeCallSite(instance);
      if (cs == null) {
      }
      else if (!doThreadProcessing || !state.hasType(cs.getType())) {
        long time = contextImpl.getRecorder().getThreadManager().enterInterceptionMethod(cs.toString());
        entry = new PendingEntry(time, cs.getType());
      }
    }
    state.push(entry);
  }

  private void exitInterception() {
    PendingEntry entry = threadState.get().pop();
    if (entry != null) {
      contextImpl.getRecorder().getThreadManager().exitInterceptionMethod(entry.startTime, null);
    }
  }

  /**
   * Looks up the call site registered for the instance or registers a new one. Registering an
   * equal call site again increments its execution count.
   * @param instance that will correspond to the call site
   * @param factory call site factory
   * @param cs optional call site instance
   * @param transform indicates if the class of the instance should be retransformed
   * @return resolved call site or null
   */
  private CallSite resolveCallSite(Object instance, SiteFactory factory, CallSite cs, boolean transform)
  {
    CallSite existingSite;
    synchronized (callSites)
    {
      existingSite = callSites.get(instance);
      if (existingSite != null)
      {
        // A fresh site is built only to compare; it replaces nothing, and an unequal site is
        // returned without being stored.
        cs = (cs != null) ? cs : factory.newCallSite(false);
        if (existingSite.equals(cs))
        {
          existingSite.incrementExecutionCount();
        }
      }
      else
      {
        cs = (cs != null) ? cs : factory.newCallSite(true);
        if (cs != null)
        {
          // A null from the factory is not stored, so the instance stays unregistered.
          callSites.put(instance, cs);
        }
      }
    }

    // Only the class of the instance is retransformed; the map lock is released first.
    if (transform)
    {
      ensureRetransformed(instance);
    }

    return cs;
  }

  /**
   * Makes sure that the class of the given instance is retransformed once.
   * @param instance object to be checked
   */
  private void ensureRetransformed(Object instance)
  {
    // Once the probe was enabled on first configuration, no retransformation is requested.
    if (!enabledFlag)
    {
      Class cls = instance.getClass();
      if (!retransformed.containsKey(cls))
      {
        // The class is marked before retransforming, so the request is made at most once per
        // class.
        retransformed.put(cls, Boolean.TRUE);
        // java.lang.Thread is recorded but never retransformed.
        if (!cls.getName().equals("java.lang.Thread"))
        {
          Agent.retransform(cls);
        }
      }
    }
  }

  /**
   * Retrieves the call site from the registered instances and removes it once its
   * execution count is used up.
   * @param instance the registered instance
   * @return the found call site or null
   */
  public static CallSite removeCallSite(Object instance)
  {
    if (instance == null)
    {
      return null;
    }

    CallSite cs;
    synchronized (callSites)
    {
      cs = callSites.get(instance);

      // The site is removed once decrementExecutionCount reports that its count is used up;
      // multiple-execution sites can stay registered for repeated runs.
      if (cs != null &&
          cs.decrementExecutionCount())
      {
        callSites.remove(instance);
      }
    }
    return cs;
  }

  /**
   * Registers one call site for all elements of a collection, on the outermost call only.
   * @param cls intercepted class
   * @param instanceParameter intercepted instance
   * @param collection containing the {@code Runnables} or {@code Callables}
   */
  public void enterCollection(Class cls, Object instanceParameter, Collection collection)
  {
    // Depth is entered even when tracking is off, and exitCollection must always undo it.
    if (threadState.get().enterDepth()) {
      if (isTypeEnabled(TYPE_EXECUTORS)) {
        CallSite callSite = null;
        for (Object runnable : collection)
        {
          // The first resolved site is passed on, so all elements of the collection share one call
          // site.
          callSite = resolveCallSite(runnable, plainSiteFactory, callSite, true);
        }
      }
    }
  }

  /**
   * Leaves the nesting entered by {@link #enterCollection}.
   * @param cls intercepted class
   */
  @SuppressWarnings({ "UnusedDeclaration" })
  public void exitCollection(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for the given task that may be executed multiple times.
   * @param cls intercepted class
   * @param instance intercepted instance
   * @param runnable the task parameter
   */
  public void enterWithSite(Class cls, Object instance, Object runnable)
  {
    // Submit tasks may run several times, so their site is marked for multiple execution.
    enterCallSite(runnable, true);
  }

  /**
   * Leaves the nesting entered by {@link #enterWithSite}.
   * @param cls intercepted class
   */
  public void exitSubmit(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for the given task.
   * @param cls intercepted class
   * @param executorService intercepted instance
   * @param callable the task parameter
   */
  public void enterInvokeAny(Class cls, Object executorService, Object callable)
  {
    enterCallSite(callable, false);
  }

  /**
   * Leaves the nesting entered by {@link #enterInvokeAny}.
   * @param cls intercepted class
   */
  public void exitInvokeAny(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for the given task.
   * @param cls intercepted class
   * @param scheduled intercepted instance
   * @param callable the task parameter
   */
  public void enterSchedule(Class cls, Object scheduled, Object callable)
  {
    enterCallSite(callable, false);
  }

  /**
   * Leaves the nesting entered by {@link #enterSchedule}.
   * @param cls intercepted class
   */
  public void exitSchedule(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for the given task.
   * @param cls intercepted class
   * @param scheduled intercepted instance
   * @param runnable the task parameter
   */
  public void enterRepeat(Class cls, Object scheduled, Object runnable)
  {
    enterCallSite(runnable, false);
  }

  /**
   * Leaves the nesting entered by {@link #enterRepeat}.
   * @param cls intercepted class
   */
  public void exitRepeat(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for the given task if SWT tracking is enabled, on the outermost call only.
   * @param cls intercepted class
   * @param instance intercepted instance
   * @param runnable the task parameter
   */
  public void enterRmi(Class cls, Object instance, Object runnable)
  {
    // Registers under the SWT flag, not the RMI flag.
    if (threadState.get().enterDepth()) {
      if (isTypeEnabled(TYPE_SWT)) {
        resolveCallSite(runnable, plainSiteFactory, null, true);
      }
    }
  }

  public void exitRmi(Class cls)
  {
    threadState.get().exitDepth();
  }

  /**
   * Registers a call site for a task if executor tracking is enabled, on the outermost call only.
   * @param callable the task
   * @param multiple indicates if the call site is marked for multiple execution
   */
  private void enterCallSite(Object callable, boolean multiple)
  {
    if (threadState.get().enterDepth()) {
      if (isTypeEnabled(TYPE_EXECUTORS)) {
        resolveCallSite(callable, multiple ? multipleSiteFactory : plainSiteFactory, null, true);
      }
    }
  }

  /**
   * Registers a call site for the given instance if AWT tracking is enabled.
   * @param cls intercepted class
   * @param eventInstance intercepted instance
   */
  public void enterDispatch(Class cls, Object eventInstance)
  {
    if (isTypeEnabled(TYPE_AWT)) {
      // Registered without retransformation, since dispatch is intercepted directly.
      resolveCallSite(eventInstance, plainSiteFactory, null, false);
    }
  }

  public void enterDispatchOnce(Class cls, Object eventInstance) {
    // Without thread processing, the interception is entered even if one of the same type is
    // already open.
    recordEnter(eventInstance, isTypeEnabled(TYPE_AWT), false);
  }

  public void exitDispatch(Class cls)
  {
    exitInterception();
  }

  /**
   * {@inheritDoc}
   */
  public InterceptionMethod[] getInterceptionMethods()
  {
    // Shared flag set for all the executor interface definitions below.
    final int flags = 24848;

    return new InterceptionMethod[] {
      new InterceptionDefinition("run",
          "()V",
          24582)
          .setOwner("run"),
      new InterceptionDefinition("call",
          "()Ljava/lang/Object;",
          24838)
          .setOwner("call"),
      new InterceptionDefinition("java/util/concurrent/Executor",
          "execute",
          "(Ljava/lang/Runnable;)V",
          flags)
          .setOwner("execute")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          SUBMIT,
          "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;",
          flags)
          .setOwner("submit")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          SUBMIT,
          "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;",
          flags)
          .setOwner("submit")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          SUBMIT,
          "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
          flags)
          .setOwner("submit")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          INVOKE_ALL,
          "(Ljava/util/Collection;)Ljava/util/List;",
          flags)
          .setOwner("invokeMany")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          INVOKE_ALL,
          "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;",
          flags)
          .setOwner("invokeMany")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          INVOKE_ANY,
          "(Ljava/util/Collection;)Ljava/lang/Object;",
          flags)
          .setOwner("invokeMany")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ExecutorService",
          INVOKE_ANY,
          "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
          flags)
          .setOwner("invokeMany")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
          SCHEDULE,
          "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
          flags)
          .setOwner(SCHEDULE)
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
          SCHEDULE,
          "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
          flags)
          .setOwner(SCHEDULE)
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
          "scheduleAtFixedRate",
          "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
          flags)
          .setOwner("repeat")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
          "scheduleWithFixedDelay",
          "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
          flags)
          .setOwner("repeat")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("java/awt/event/InvocationEvent",
          "<init>",
          "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Z)V",
          70656)
          .setOwner("initInvocationEvent"),
      new InterceptionDefinition("java/awt/event/InvocationEvent",
          "dispatch",
          "()V",
          16384)
          .setOwner("dispatchInvocationEvent"),
      new InterceptionDefinition("org/eclipse/swt/widgets/Display",
          "asyncExec",
          "(Ljava/lang/Runnable;)V",
          16384)
          .setOwner("displayExec")
          .setEnterParameterIndices(new int[] { 0 }),
      new InterceptionDefinition("org/eclipse/swt/widgets/Display",
          "syncExec",
          "(Ljava/lang/Runnable;)V",
          16384)
          .setOwner("displayExec")
          .setEnterParameterIndices(new int[] { 0 }),
    };
  }

  public static void applyOptions(TrackingOptions options)
  {
    ExecutorProbe probe = instance;
    // Does nothing before createInstance has run or when no options are given.
    if (options == null || probe == null)
    {
      return;
    }

    List<Integer> types = new ArrayList<Integer>();
    if (options.isThreadStart())
    {
      types.add(TYPE_THREAD_START);
    }
    if (options.isExecutors())
    {
      types.add(TYPE_EXECUTORS);
    }
    if (options.isAwt())
    {
      types.add(TYPE_AWT);
    }
    if (options.isSwt())
    {
      types.add(TYPE_SWT);
    }
    if (options.isRmi())
    {
      types.add(TYPE_RMI);
    }
    if (options.isRemoteEjb())
    {
      types.add(TYPE_REMOTE_EJB);
    }
    if (options.isWebServices())
    {
      types.add(TYPE_WEB_SERVICES);
    }

    probe.setEnabledTypes(types);
  }

  public static void applyTypes(List<Integer> types) {
    ExecutorProbe probe = instance;
    if (types == null || probe == null)
    {
      return;
    }

    probe.setEnabledTypes(types);
  }

  private void setEnabledTypes(List<Integer> types) {
    // Callers read the types without locking, so they can briefly see a partly rebuilt array.
    synchronized (enabledTypes)
    {
      // Marks that explicit options were applied, which keeps later non-first configurations from
      // overriding them.
      hasOptions = true;
      for (int i = 0; i < enabledTypes.length; i++)
      {
        // All flags are cleared first, so a type missing from the list is switched off.
        enabledTypes[i] = false;
      }

      for (Integer v : types)
      {
        if (v >= 0 && v < enabledTypes.length)
        {
          enabledTypes[v] = true;
        }
      }

      // Web services switches two probes at once; RMI and remote EJB each switch one.
      threadTracker.tracking(enabledTypes[TYPE_RMI]);
      memoryTracker.tracking(enabledTypes[TYPE_WEB_SERVICES]);
      monitorTracker.tracking(enabledTypes[TYPE_WEB_SERVICES]);
      remoteTracker.tracking(enabledTypes[TYPE_REMOTE_EJB]);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setConfiguration(XmlProbeBase base, ProbeCallback probeCallback, boolean first)
  {
    super.setConfiguration(base, probeCallback, first);
    if (probeCallback == ProbeCallback.ENABLED && first)
    {
      // Stays true once set; after that ensureRetransformed requests nothing.
      enabledFlag = true;
    }
    synchronized (enabledTypes)
    {
      // Types from the configuration list are applied on the first call only when no options were
      // given, and on every later call.
      if ((!first || !hasOptions) && base instanceof IntegerList)
      {
        final IntegerList integerList = (IntegerList)base;
        applyTypes(integerList.getValues());
      }
    }
  }
}
