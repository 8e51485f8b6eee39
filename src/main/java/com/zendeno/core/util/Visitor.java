package com.zendeno.core.util;

public interface Visitor<T> {
	/**
	 * @param item item to be visited
	 */
	boolean preVisit(T item);

	/**
	 * @param item item to be visited
	 */
	void postVisit(T item);

	void inVisit(T item);

	/**
	 * True stops the traversal.
	 */
	boolean isDone();
}
