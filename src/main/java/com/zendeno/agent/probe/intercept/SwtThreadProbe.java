package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.config.InterceptSpec;
import com.zendeno.agent.probe.config.InterceptValueType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * A probe for SWT related code.
 */
@InterceptAnnotation({
    // Each spec names an intercepted method and the value types its handler receives.
    @InterceptSpec(
        name = "setName",
        access = 6144,
        parameterType = InterceptValueType.OBJECT,
        returnType = InterceptValueType.VOID),
    @InterceptSpec(
        name = "sleep",
        returnType = InterceptValueType.VOID),
    @InterceptSpec(
        name = "start",
        access = 6144)
})
public class SwtThreadProbe extends BaseInterceptor
{
  public static final String DISPLAY_CLASS = "org/eclipse/swt/widgets/Display";

  /**
   * {@inheritDoc}
   */
  public InterceptionMethod[] getInterceptionMethods()
  {
    // Only Display.sleep is listed here; the other handlers are bound through the annotation.
    return new InterceptionMethod[] {

      new InterceptionDefinition(DISPLAY_CLASS, "sleep",
          "()Z",
          256)
          .setOwner("swtSleep"),
    };
  }

  /**
   * Marks the current thread as sleeping.
   * @param cls intercepted class
   * @param object intercepted object
   */
  public void beginSleep(Class cls, Object object)
  {
    LockManager.handleSleep(Thread.currentThread(), true);
  }

  /**
   * Marks the current thread as no longer sleeping.
   * @param cls intercepted class
   */
  public void endSleep(Class cls)
  {
    LockManager.handleSleep(Thread.currentThread(), false);
  }

  // Called when sleep throws, so the sleeping mark set in beginSleep is still removed.
  public void onSleepError(Throwable error, Class cls) {
    endSleep(cls);
  }

  /**
   * Marks the begin where the thread status should be overridden.
   * @param cls intercepted class
   * @param object intercepted object
   */
  public void beginOverride(Class cls, Object object)
  {
    // The status override stays active until endOverride or onOverrideError resets it.
    Agent.setOverrideThreadStatus(2);
  }

  /**
   * Marks the end where the thread status should not be overridden.
   * @param cls intercepted class
   */
  public void endOverride(Class cls)
  {
    Agent.resetOverrideThreadStatus();
  }

  // Resets the override when the intercepted method throws, so it does not leak into later code on
  // the thread.
  public void onOverrideError(Throwable error, Class cls) {
    endOverride(cls);
  }

  /**
   * Generates a thread start event.
   * @param cls the thread class
   * @param object thread object
   */
  public void registerThreadStart(Class cls, Object object)
  {
    Agent.registerThreadStart(object);
  }

  /**
   * Sets the thread name.
   * @param cls intercepted class
   * @param thread the thread object
   * @param name thread name
   */
  public void setThreadName(Class cls, Thread thread, String name)
  {
    Agent.setThreadName(thread, name);
  }
}
