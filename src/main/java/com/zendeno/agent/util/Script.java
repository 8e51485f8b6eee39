package com.zendeno.agent.util;

/**
 * A user script compiled to a class; the agent loads the class by name, instantiates it with its
 * no-argument constructor and calls evaluate with the arguments of the place it is used at.
 */
public interface Script {

    /**
     * May throw any exception, which reaches the caller of evaluate unchanged.
     */
    Object evaluate(Object[] arguments) throws Exception;
}
