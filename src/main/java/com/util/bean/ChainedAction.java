package com.util.bean;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * an action that is composed with 3 other types of actions: 
 * 1) Before Action, 2)  Primary Action, 3) After Action
 * 
 * if there is an object as a lock, all of the actions will act as an atomic operation
 * 
 */
public class ChainedAction implements Action
{
	
	/**
	 * Must be non-null, since every Action method here delegates to it. Before and after may be
	 * null, and a null one is skipped.
	 */
	private Action primary;
	private Action before;
	private Action after;
	/**
	 * When null, the chain runs unsynchronized. Otherwise chains sharing this object run one at a
	 * time.
	 */
	private final Object lock;
	
	

	public ChainedAction(Action primary, Action before, Action after, Object lock) 
	{
		this.primary = primary;
		this.before = before;
		this.after = after;
		this.lock = lock;
	}

	
	@Override
	public void actionPerformed(ActionEvent event)  
	{
		if (null == lock)
		{
			performChain(event);
		}
		else
		{
			performSynchronized(event);
		}
		
	}

	
	
	/**
	 * @return the primary
	 */
	public Action getPrimary() 
	{
		return primary;
	}

	/**
	 * @return the before
	 */
	public Action getBefore() 
	{
		return before;
	}

	/**
	 * @return the after
	 */
	public Action getAfter() 
	{
		return after;
	}

	/**
	 * Name, icon, enabled state and listeners all belong to the primary. Components bound to this
	 * action never see before or after.
	 */
	@Override
	public Object getValue(String key) 
	{
		return primary.getValue(key);
	}

	
	@Override
	public void putValue(String key, Object value) 
	{
		primary.putValue(key, value);
		
	}
	
	
	@Override
	public boolean isEnabled() 
	{
		return primary.isEnabled();
	}

	
	@Override
	public void setEnabled(boolean b) 
	{
		primary.setEnabled(b);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) 
	{
		primary.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) 
	{
		primary.removePropertyChangeListener(listener);
	}


	private void performChain(ActionEvent event)
	{
		// The order is fixed: before, primary, after. An exception from any step stops the steps
		// after it.
		if (before!= null)
		{
			before.actionPerformed(event);
		}
		primary.actionPerformed(event);
		if (after!= null)
		{
			after.actionPerformed(event);
		}
		
	}

	private void performSynchronized(ActionEvent event) 
	{
		synchronized (lock) 
		{
			performChain(event);
		}
	}

	

}
