/*
 * Records whether any property change event has arrived: each event sets a flag that stays true
 * until setChanged(false) clears it.
 */
package com.util.bean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ChangeTracker implements PropertyChangeListener
{
	private boolean changed;

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		changed = true;
		
	}

	public boolean isChanged() 
	{
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

}
