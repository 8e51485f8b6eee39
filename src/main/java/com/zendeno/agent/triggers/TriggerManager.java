/*
 * Loads the agent's trigger configuration once and keeps the resulting runtime triggers in a
 * static list. initializeInt polls Agent.getConfig until it gets a nonzero session id. readConfig
 * then finds that session in a file or in embedded XML, builds a trigger from each child of its
 * "triggers" element and registers custom probes. Finally it tells TriggerInterceptor and the Java
 * collector that trigger creation is complete. updateConfig disables the old triggers, resets the
 * probe registry, interceptor and threshold state, replaces the script class loader manager and
 * runs initialization again. Fired triggers run their actions through executeActions, and script
 * instances come from getAgentScript.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.MethodGroupProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ClassLoadManager;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages the triggers.
 */
public class TriggerManager {

    /**
     * Guards initializeInt so the configuration is read only once until updateConfig clears it. It
     * is set before the read starts, so a failed read is not retried by later initialize calls.
     */
    private static boolean initialized = false;

    /**
     * the list of triggers managed by this manager.
     */
    private static List<RuntimeTrigger> triggers;

    /**
     * whether the triggers should fire.
     */
    public static boolean globalEnabled = true;

    /**
     * Returned by every initializeInt call. It becomes null when readConfig cannot find the
     * session. It keeps its previous value when readConfig throws.
     */
    private static XMLElement sessionElement;

    /**
     * Replaced in updateConfig so that script classes for the new configuration are loaded through
     * a fresh manager.
     */
    private static ClassLoadManager classLoadManager = new ClassLoadManager();

    /**
     * The order matters. The flag is cleared and the old triggers disabled first. Then the
     * registry, interceptor and threshold state are emptied, and only after that does
     * initializeInt build the new triggers into them. Class-level synchronization makes a
     * concurrent initialize wait.
     */
    public synchronized static XMLElement updateConfig() {
        initialized = false;
        if (triggers != null) {
            // timer, JVM stop and out-of-memory triggers of the old configuration stay scheduled
            for (RuntimeTrigger trigger : triggers) trigger.setEnabled(false);
        }
        ProbeRegistry.reset();
        TriggerInterceptor.getInstance().reset();
        ThresholdManager.clearTriggers();
        classLoadManager = new ClassLoadManager();
        return initializeInt();
    }

    /**
     * Not synchronized itself, but initializeInt is, so concurrent callers block and only the
     * first one reads the configuration.
     */
    public static XMLElement initialize() {
        return initializeInt();
    }
    
    private synchronized static XMLElement initializeInt(){
        if (!initialized) {
            initialized = true;
            triggers = new ArrayList<RuntimeTrigger>();
            // Filled by Agent.getConfig: slot 0 holds the config file name as bytes (or null) and
            // slot 1 holds the embedded XML text.
            Object[] buffer = new Object[2];
            int session = 0;
            // Polls in 50 ms steps until a nonzero session id arrives. An interrupt is swallowed
            // and polling continues, so this blocks for as long as no session is available.
            while (session == 0) {
                session = Agent.getConfig(buffer);
                if (session == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
            Agent.getScriptDir();
            try {
                // Any exception from readConfig is printed rather than thrown.
                sessionElement = readConfig(session, buffer[0] == null ? null : new String((byte[]) buffer[0]), (String) buffer[1]);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return sessionElement;
    }

    /**
     * Sets the enabled state of every trigger whose group id equals groupId, and throws
     * IllegalArgumentException if none matches. It iterates the triggers list, so initialization
     * must already have run.
     */
    public static void setGroupEnabled(boolean isEnabled, String groupId) {
        boolean foundTrigger = false;
        for (RuntimeTrigger trigger : triggers) {
            if (trigger.getGroupId().equals(groupId)) {
                trigger.setEnabled(isEnabled);
                foundTrigger = true;
            }
        }
        if (foundTrigger == false) {
            throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
        }
    }

    /**
     * Only an IOException raised while locating the session or its required "triggers" child
     * becomes a warning with a null result. The false argument makes "customProbes" optional.
     * IOExceptions raised later while reading events propagate to initializeInt.
     */
    private static XMLElement readConfig(int id, final String fileName, String xml) throws IOException {
        XMLElement sessionElement;
        XMLElement triggerElement;
        XMLElement customProbesElement;
        try {
            sessionElement = getSessionElement(id, fileName, xml);
            triggerElement = XmlUtils.getChild(sessionElement, "triggers");
            customProbesElement = XmlUtils.getChild(sessionElement, "customProbes", false);
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }
        // TriggerLog is set up from the triggers element before any trigger is created.
        TriggerLog.init(triggerElement);
        readEvents(triggerElement.getChildren());
        if (customProbesElement != null) {
            readCustomProbes(customProbesElement.getChildren());
        }
        // Signalled only after both the event triggers and the custom-probe triggers exist.
        TriggerInterceptor.getInstance().finishTriggerCreation();
        ProbeHandler.getJavaCollector().interceptorMapComplete = true;
        return sessionElement;
    }

    @SuppressWarnings("unchecked")
    private static void readCustomProbes(Vector probeElements) throws IOException {
        for (int i = 0; i < probeElements.size(); ++i) {
            final XMLElement probeElement = (XMLElement) probeElements.get(i);
            try {
                final MethodGroupProbe probe = new MethodGroupProbe(probeElement);
                final ProbeContext2 probeContext2 = ProbeRegistry.registerCustomProbe(probe);
                if (probeContext2 != null) {
                    final RuntimeTrigger trigger = TriggerInterceptor.getInstance().createTrigger(probe.getMonitoredMethods(),
                            probe.isIgnoreRecursiveCalls(), probeContext2);
                    triggers.add(trigger);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the trigger event elements and creates the corresponding runtime triggers.
     */
    @SuppressWarnings("unchecked")
    private static void readEvents(Vector eventElements) throws IOException {
        // Dispatches on the element name. Five fixed names get dedicated trigger types, and every
        // other name is passed to ThresholdManager. When that returns null, the name is reported
        // as unknown and skipped.
        for (int i = 0; i < eventElements.size(); ++i) {
            XMLElement event = (XMLElement) eventElements.get(i);
            final String name = event.getName();

            RuntimeTrigger trigger;
            if (name.equals("methodInvocation")) {
                trigger = TriggerInterceptor.getInstance().createTrigger(event);
            } else if (name.equals("timer")) {
                trigger = new TimerTrigger(event);
            } else if (name.equals("oom")) {
                trigger = new OOMTrigger(event);
            } else if (name.equals("jvmStart")) {
                trigger = new JvmStartTrigger(event);
            } else if (name.equals("jvmStop")) {
                trigger = new JvmStopTrigger(event);
            } else {
                trigger = ThresholdManager.createTrigger(event);
            }

            if (trigger == null) {
                System.err.println("ZendeNo> unknown trigger event " + name);
            } else {
                triggers.add(trigger);
            }
        }
    }

    /**
     * Returns the session element with the given id.
     */
    @SuppressWarnings("unchecked")
    private static XMLElement getSessionElement(int sessionId, String fileName, String xml) throws IOException {
        // A non-null fileName is tried first, and any IOException while reading it falls back to
        // parsing the embedded xml. When fileName is null, the xml is parsed directly.
        XMLElement root = new XMLElement();

        // try to load the session file, but fall back to the embedded
        // xml if that fails
        if (fileName != null) {
            try {
                final Reader reader = new BufferedReader(new FileReader(fileName));
                root.parseFromReader(reader);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                root.parseString(xml);
            }
        } else {
            root.parseString(xml);
        }

        // Matches on the text of the "id" attribute against the decimal form of sessionId. For
        // example, session 3 matches id="3" but not id="03". If no session matches, an IOException
        // follows, which readConfig turns into a warning.
        Vector sessionElements = XmlUtils.getChild(root, "sessions").getChildren();
        for (int i = 0; i < sessionElements.size(); ++i) {
            XMLElement sessionElement = (XMLElement) sessionElements.get(i);
            if (sessionElement.getAttribute("id").equals(String.valueOf(sessionId))) {
                return sessionElement;
            }
        }
        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * Convert time with unit to milliseconds.
     *
     * @param value a time value
     * @param unit  a time unit
     * @return the value converted to milliseconds
     */
    public static long getTimeMillis(final int value, final String unit) {
        // Only "h" and "m" are special; every other unit, "s" included, counts as seconds. For
        // example, (2, "h") gives 2*60*60*1000 = 7,200,000. The long literals make the product
        // long, so large int values do not overflow.
        if (unit.equals("h")) {
            return value * 60L * 60L * 1000L;
        } else if (unit.equals("m")) {
            return value * 60L * 1000L;
        } else {
            return value * 1000L;
        }
    }

    /**
     * Execute a list of actions. An exception thrown by an action stops the
     * remaining actions and is ignored, so this method never throws an exception.
     * @param actions a List of TriggerAction objects
     */
    public static void executeActions(final List<TriggerAction> actions, final boolean isTriggerEvent) {
        try {
            for (int i = 0; i < actions.size(); ++i) {
                final TriggerAction action = actions.get(i);
                // Only a trigger event sends ImmediateAction instances to executeImmediate. Every
                // other case calls execute.
                if (isTriggerEvent == false || !(action instanceof ImmediateAction)) {
                    action.execute();    
                }else{
                    ((ImmediateAction) action).executeImmediate();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs every action through execute, including ImmediateAction instances.
     */
    public static void executeActions(final List<TriggerAction> actions) {
        executeActions(actions, false);
    }

    /**
     * Synchronized because updateConfig can swap classLoadManager. Each call creates a new
     * instance through the class's no-arg constructor.
     */
    public synchronized static Script getAgentScript(final String fullClassName, final ClassLoader loader)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        return (Script)classLoadManager.loadClass(fullClassName, loader).newInstance();
    }
}
