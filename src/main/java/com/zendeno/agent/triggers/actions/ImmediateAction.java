package com.zendeno.agent.triggers.actions;

/**
 * An action with a separate way of running when a trigger event fires it; see
 * TriggerManager.executeActions.
 */
public interface ImmediateAction {

    /**
     * How this relates to execute is decided in TriggerManager.executeActions.
     */
    void executeImmediate();
}
