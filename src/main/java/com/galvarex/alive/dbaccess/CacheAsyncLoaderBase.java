/*
 * Runs a subclass's doLoad once on a supplied executor and lets callers block until it finishes.
 * startLoading must be called before assertCacheLoaded, which waits on the stored Future and turns
 * an interrupt or a load failure into a RuntimeException.
 */
package com.galvarex.alive.dbaccess;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public abstract class CacheAsyncLoaderBase {
	
	private static final Logger logger = Logger.getLogger(CacheAsyncLoaderBase.class);
	
	protected final Map<Integer, AnalyticsFastLoaderCache.ResourceInfo> resourceInfos;
	protected final ExecutorService executorService;
	
	/**
	 * Set only by startLoading, and assertCacheLoaded relies on it being non-null.
	 */
	private Future<?> loaderFuture;
	
	public CacheAsyncLoaderBase(Map<Integer, AnalyticsFastLoaderCache.ResourceInfo> resourceInfos, ExecutorService executorService){
		assert resourceInfos != null;
		assert executorService != null;
		this.resourceInfos = resourceInfos;
		this.executorService = executorService;
	}
	
	public void startLoading(){		
		Runnable runnableTask = getRunnableTask();
		assert runnableTask != null;		
		loaderFuture = executorService.submit(runnableTask);
	}

	protected Runnable getRunnableTask(){
		Runnable runnableTask = new Runnable(){
			@Override
			public void run() {
				// Renames the executor's worker thread, and the name is not restored after doLoad
				// returns.
				Thread.currentThread().setName(getThreadName());
				doLoad();
			}			
		};
		return runnableTask;
	}
	
	protected String getThreadName(){
		return "CacheAsyncLoader Thread: " + getClass().getSimpleName();
	}
	
	protected abstract void doLoad();
	
	protected void assertCacheLoaded(){
		assert loaderFuture != null;
		try {
			// Blocks until doLoad ends. After a successful load, later calls return at once.
			loaderFuture.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.error("failed to load " + getClass().getSimpleName() + ": " + ExceptionUtils.getMessage(e));
			logger.info(null, e);			
			throw new RuntimeException(e);
		}
	}	
}
