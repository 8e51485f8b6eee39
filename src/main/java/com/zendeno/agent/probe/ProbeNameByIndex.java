/*
 * Supplies the ProbeName stored under a given integer index.
 */
package com.zendeno.agent.probe;

public interface ProbeNameByIndex {
    ProbeName getProbeName(int i);
}
