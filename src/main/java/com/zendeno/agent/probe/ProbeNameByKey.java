/*
 * Adds lookup of a ProbeName by string key to index-based lookup.
 */
package com.zendeno.agent.probe;

public interface ProbeNameByKey extends ProbeNameByIndex {
    ProbeName findProbeName(String key);
}
