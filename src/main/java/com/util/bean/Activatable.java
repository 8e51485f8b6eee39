/*
 * Contract for objects that report being active and apply themselves to a context.
 */
package com.util.bean;

public interface Activatable {
	public void apply(Object context);
	public boolean isActive();
}
