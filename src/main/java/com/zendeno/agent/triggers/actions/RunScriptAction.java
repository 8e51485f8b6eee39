/*
 * Runs a Script class named by the "script" attribute. The first execute loads it through
 * TriggerManager.getAgentScript with the system class loader, and each execute evaluates it with a
 * null argument. Loading is attempted once, and after a failure every execute does nothing.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtils;

/**
 * Runs a script by dynamically loading its class and executing it.
 */
public class RunScriptAction extends TriggerAction {

    private String className;
    private Script script;
    /**
     * Set after the first load attempt whether it succeeded or not, so a failing class is not
     * reloaded on every execute.
     */
    private boolean loaded = false;

    public RunScriptAction(XMLElement action) {
        className = XmlUtils.getString(action, "script");
    }

    /**
     * Executes the script.
     */
    @Override
    public void execute() {
        // An empty name skips loading, leaving script null so execute does nothing.
        if (className.length() != 0 && !loaded) {
            loadScript();
        }
        if (script != null) {
            try {
                // Exceptions from the script are logged to TriggerLog.out and do not reach the
                // caller.
                script.evaluate(null);
            } catch (Throwable e) {
                TriggerLog.out.println("Script " + className + " threw an exception.");
                e.printStackTrace(TriggerLog.out);
            }
        }
    }

    /**
     * Loads the script class.
     */
    private void loadScript() {
        try {
            script = TriggerManager.getAgentScript(className, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            TriggerLog.out.println("Could not load script " + className);
            e.printStackTrace(TriggerLog.out);
        }
        loaded = true;
    }
}
