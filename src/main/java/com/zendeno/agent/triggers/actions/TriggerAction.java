package com.zendeno.agent.triggers.actions;

/**
 * An action that a trigger executes when it fires.
 */
public abstract class TriggerAction {

    public abstract void execute();

    /**
     * Whether the action takes part only in the outermost call of a method that a trigger
     * intercepts, and not in nested calls of the same method on the same thread.
     */
    public boolean isTopLevelOnly() {
        // The default is false, so an action also runs in nested calls unless it overrides this.
        return false;
    }
}
