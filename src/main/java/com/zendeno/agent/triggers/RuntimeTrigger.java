package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.RunInterceptorScriptAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trigger created from the configuration. It belongs to a group (the "group" attribute, empty
 * if absent), can be switched on and off by group, and runs the actions listed in its optional
 * "actions" child element when it fires.
 */
public abstract class RuntimeTrigger {

    private final String groupId;
    /**
     * Volatile because setEnabled and fire may run on different threads (timer, shutdown hook,
     * sampler, intercepted calls).
     */
    private volatile boolean enabled;
    protected final List<TriggerAction> actions;

    protected RuntimeTrigger(XMLElement triggerElement) throws IOException {
        groupId = triggerElement.getStringAttribute("group", "");
        enabled = triggerElement.getBooleanAttribute("enabled", true);
        // With no actions child the trigger still gets a list, because readActions returns an
        // empty list for null.
        actions = readActions(XmlUtils.getChild(triggerElement, "actions", false));
    }

    /**
     * For triggers that are not read from a trigger element: no group, no actions.
     */
    protected RuntimeTrigger() {
        groupId = "";
        enabled = true;
        // An immutable empty list, so nothing can be added to actions for these triggers.
        actions = Collections.emptyList();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A trigger fires only while it is enabled and triggers are enabled globally.
     */
    public boolean isEnabled() {
        // Both flags must be true. Clearing the global flag silences every trigger without
        // changing its own flag.
        return enabled && TriggerManager.globalEnabled;
    }

    /**
     * Runs the actions if the trigger is enabled.
     */
    protected void fire() {
        if (isEnabled()) {
            TriggerManager.executeActions(actions, true);
        }
    }

    /**
     * Unknown action elements are reported and skipped.
     */
    private static List<TriggerAction> readActions(XMLElement actionsElement) {
        List<TriggerAction> actions = new ArrayList<TriggerAction>();
        if (actionsElement == null) {
            return actions;
        }
        // Actions keep the order of their elements, and fire passes them on in that order.
        for (XMLElement actionElement : actionsElement.getChildren()) {
            String name = actionElement.getName();
            if (name.equals("hprofHeapdump")) {
                actions.add(new HprofHeapdumpAction(actionElement));
            } else if (name.equals("runScript")) {
                actions.add(new RunScriptAction(actionElement));
            } else if (name.equals("invokeInterceptor")) {
                actions.add(new InvokeInterceptorAction(actionElement));
            } else if (name.equals("runInterceptorScript")) {
                actions.add(new RunInterceptorScriptAction(actionElement));
            } else {
                // An unknown element does not fail the trigger; the remaining actions are still
                // read.
                System.err.println("ZendeNo> unknown trigger action " + name);
            }
        }
        return actions;
    }
}
