package com.zendeno.api.platform.structures;

import java.util.Iterator;

/**
 * A node of a call or allocation tree: a profiling value with child trees and the payloads
 * recorded at this node.
 */
public interface Tree extends ProfilingValue {
    Iterator<Tree> children();

    boolean isLeaf();

    Iterator<Payload> getPayloadIterator();

    int getPayloadCount();
}
