package com.zendeno.core.agent.config.filter;

/**
 * What a class filter belongs to; the filter only keeps a reference to it.
 */
public interface FilterOwner {
}
