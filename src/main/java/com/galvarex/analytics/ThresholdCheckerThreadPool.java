package com.galvarex.analytics;

import com.galvarex.alive.common.util.ThreadPool;
import com.galvarex.alive.common.util.WorkItem;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class ThresholdCheckerThreadPool extends ThreadPool
{
	private static final Logger logger = Logger.getLogger(ThresholdCheckerThreadPool.class);

	/*
     * Holds whether the resource is currently free, i.e. not assigned to a thread.
     */
    public static class ResourceState
    {
        public ResourceState(boolean isFree)
        {
            this.isFree = isFree;
        }
        public boolean isFree;
    }

	public ThresholdCheckerThreadPool(int thresholdThreadCount)
	{
		// Per-resource exclusion relies on ThresholdCheckerBlockingQueue. Another queue passed to
		// the three-argument constructor does not provide it.
		this (thresholdThreadCount, "Threshold checker", new ThresholdCheckerBlockingQueue());
	}

	/**
	 * Constructs a new thread pool and starts all its core threads.
	 *
	 * @param thresholdThreadCount the number of threads to use
	 * @param name The name of the thread pool. The name is shown in the thread name.
	 * @param queue The queue to be used for storing work items (for jobs)
	 */
	public ThresholdCheckerThreadPool(int thresholdThreadCount, String name, BlockingQueue<Runnable> queue)
	{
		super(thresholdThreadCount, name, queue, 5);
		// Core threads start now and wait on the queue before any work is added.
		prestartAllCoreThreads();
	}

	/**
	 * Other work item types are logged and dropped, because the queue casts every element it pops
	 * to ThresholdCheckerWorkItem.
	 */
	@Override
	public void addWork(WorkItem workItem)
	{
		if(workItem instanceof ThresholdCheckerWorkItem)
		{
			super.addWork(workItem, false);
		}
		else
		{
			logger.error("The ThresholdCheckerBlockingQueue only accepts ThresholdCheckerWorkItem objects");
		}
	}
}
