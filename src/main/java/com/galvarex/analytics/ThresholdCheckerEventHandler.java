package com.galvarex.analytics;

/**
 * Callback interface implemented by ThresholdCheckerBlockingQueue. The work item will
 * call this method to notify it that it is done executing
 *
 */
public interface ThresholdCheckerEventHandler
{
	/**
	 * Called by a work item when it finishes, so the next queued item for the same resource may
	 * run.
	 */
	public void handleResourceIsFree(Integer the_resourceId);
}
