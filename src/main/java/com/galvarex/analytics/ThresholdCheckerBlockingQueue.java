package com.galvarex.analytics;

import com.galvarex.alive.common.threadpool.PriorityBlockingQueue2;
import com.galvarex.alive.common.util.WorkItem;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Special purpose queue used by ThresholdChecker to prevent more than one thread from
 * executing a threshold check for a single resource.
 * 
 * Once a resource enters the queue, it can not exit until work item is done executing.
 *
 */
public class ThresholdCheckerBlockingQueue extends PriorityBlockingQueue2<Runnable> implements ThresholdCheckerEventHandler
{
	/**
	 * One ResourceState per resource id, shared by every queued item of that resource. Entries are
	 * never removed.
	 */
	Map<Integer,ThresholdCheckerThreadPool.ResourceState> map = 
			new HashMap<Integer, ThresholdCheckerThreadPool.ResourceState>();
	
	/**
	 * Returns the first item, in queue order, whose resource is free, and marks that resource
	 * busy. Returns null when every queued resource is busy, even if the queue is not empty.
	 */
	@Override
	protected WorkItem pop()
	{
		ListIterator<Runnable> it = q.listIterator();
		
		for( ; it.hasNext(); )
		{
			ThresholdCheckerWorkItem tcItem = (ThresholdCheckerWorkItem) it.next();
			
			if (tcItem.isResourceFree())
			{
				it.remove();
				tcItem.setResourceOccupied();
				return tcItem;
			}
		}
		
		return null;
	}

	@Override
	protected boolean insert(Runnable item, boolean signalNotEmpty)
	{
		// Non-ThresholdCheckerWorkItem items are rejected. The parent insert is told not to
		// signal, because a waiting taker is woken only when the item can actually be popped.
		if (item instanceof ThresholdCheckerWorkItem && super.insert(item, false))
		{
			ThresholdCheckerWorkItem tcItem = (ThresholdCheckerWorkItem) item;
			ThresholdCheckerThreadPool.ResourceState resState = this.map.get(tcItem.getResourceId());
			if (resState == null)
			{
				// A resource seen for the first time starts as free.
				resState = new ThresholdCheckerThreadPool.ResourceState(true);
				this.map.put(tcItem.getResourceId(), resState);
			}
			tcItem.setEventHandler(this, resState);
			if (resState.isFree)
			{
				notEmpty.signal();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void handleResourceIsFree(Integer resourceId)
	{
		lock.lock();
		try
		{
			ThresholdCheckerThreadPool.ResourceState resState = this.map.get(resourceId);
			if (resState != null)
			{
				// Marking the resource free and signalling lets a waiting taker pop the next
				// queued item for this resource.
				resState.isFree = true;
				notEmpty.signal();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

}
