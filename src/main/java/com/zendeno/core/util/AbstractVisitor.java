/*
 * Visitor with empty callbacks whose preVisit always returns true and isDone always returns false,
 * so subclasses override only what they need.
 */
package com.zendeno.core.util;

public class AbstractVisitor<T> implements Visitor<T> {
	@Override
	public void inVisit(T item) {
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public boolean preVisit(T item) {
		return true;
	}

	@Override
	public void postVisit(T item) {
	}
}
