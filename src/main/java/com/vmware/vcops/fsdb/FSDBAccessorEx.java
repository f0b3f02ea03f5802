/*
 * Wraps overridden FSDBAccessor operations in one pattern: record a start time, delegate to the
 * superclass, and report the elapsed milliseconds under the method's name to a class-wide
 * FunctionInvocationCounter when debug logging is on, whether the call succeeded or failed. Most
 * wrappers also catch FSDBException, pass it to onFsdbException for logging and a possible
 * corrupted-file alert, and then rethrow it unchanged. setDirectories, getHddInfo, getFsdbFiles,
 * getFileContent and saveFileContent skip that hook and let the exception pass straight through.
 * saveMetricData also updates per-instance FsdbAccessorStatistics counters, which getStatistics
 * returns and can reset. shutDown logs its FSDBException instead of rethrowing it.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.ActiveMetricsReturn;
import com.galvarex.alive.FSDB.AttributeLastValueReturnMap;
import com.galvarex.alive.FSDB.AvailableMetricsReturn;
import com.galvarex.alive.FSDB.AvailableTimeRangeReturn;
import com.galvarex.alive.FSDB.CorruptedFileException;
import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.FSDB.FsdbFileList;
import com.galvarex.alive.FSDB.HddInfoList;
import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.FSDB.MetricDataReturnMap;
import com.galvarex.alive.common.util.FunctionInvocationCounter;
import com.vmware.vcops.platform.api.statistics.fsdb.FsdbAccessorStatistics;
import com.vmware.vcops.platform.utils.ExceptionUtils;

public class FSDBAccessorEx extends FSDBAccessor {
   /**
    * Static, so timings from every instance, rollup or not, add up together under the same
    * method-name keys. It is only updated while debug logging is enabled.
    */
   static FunctionInvocationCounter functionCounter = new FunctionInvocationCounter(FSDBAccessorEx.class.getSimpleName());
	/**
	 * Per-instance counters that only saveMetricData increments. They are read, and optionally
	 * cleared, through getStatistics.
	 */
	FsdbAccessorStatistics statistics = new FsdbAccessorStatistics();
	/**
	 * Null turns off corrupted-file alerts in onFsdbException. A non-null value is passed as-is to
	 * the alert call.
	 */
	final Boolean isRollup;
	
	/**
	 * The returned object is built from the live counters before reset is called. Reversing the
	 * order would build it from counters that were already cleared.
	 */
	public FsdbAccessorStatistics getStatistics(boolean reset) {
		FsdbAccessorStatistics statistics = new FsdbAccessorStatistics(this.statistics);
		if (reset) {
			this.statistics.reset();
		}
		return statistics;
	}

	/**
	 * The settings go only to the superclass. isRollup is kept just for the corrupted-file alert
	 * path.
	 */
	public FSDBAccessorEx(FSDBAccessorSettings settings, Boolean isRollup) throws FSDBException {
		super(settings);
		this.isRollup = isRollup;
	}

	
	
	@Override
	public void setDirectories(String Dirs) throws FSDBException {
		// The start time is taken before the try, so the finally block also times calls that
		// throw.
		long fStartTime = System.currentTimeMillis();
		// There is no catch here, so a failure to set directories is not logged by onFsdbException
		// and raises no alert. It simply propagates to the caller.
		try {
			super.setDirectories(Dirs);
		}finally{
			// The counter is touched only when debug is enabled; otherwise the start time goes
			// unused.
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("setDirectories", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
	public void saveMetricData(long[] metricID, long[] timeStamp, double[] value) throws FSDBException {
		// Counting happens before the save and regardless of its outcome, so failed saves are
		// counted too. A null or empty value array adds nothing. For example, five values add 5 to
		// saved metrics and 1 to saved resources, so each non-empty call counts as one resource.
		if (value != null && value.length > 0) {
			statistics.numberOfSavedMetrics.addAndGet(value.length);
			statistics.numberOfSavedResources.incrementAndGet();
		}
		
		long fStartTime = System.currentTimeMillis();
		try {
			super.saveMetricData(metricID, timeStamp, value);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("saveMetricData", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
	public MetricDataReturn getMetricData(long metricID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// Returning inside try still runs finally, so the timing is recorded before the caller
			// receives the result.
			return super.getMetricData(metricID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getMetricData", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public MetricDataReturnMap getMetricDataForResource(long resourceID, long[] metricID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getMetricDataForResource(resourceID, metricID, startTime, endTime);
		}catch(FSDBException ex){
		   onFsdbException(ex);
		   throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getMetricDataForResource", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
    public void getMetricDataByChunk(DataChunkReceiver receiver, long resourceId, long[] metricId, long startTime, long endTime) throws FSDBException {
        long fStartTime = System.currentTimeMillis();
        try {
            // The receiver is passed straight to the superclass. The recorded time covers that
            // whole call, not the individual chunks.
            super.getMetricDataByChunk(receiver, resourceId, metricId, startTime, endTime);
        }catch(FSDBException ex){
            onFsdbException(ex);
            throw ex;
        }finally{
            if(logger.isDebugEnabled()) {
                functionCounter.updateFunctionsCountAndLog("getMetricDataByChunk", System.currentTimeMillis() - fStartTime);
            }
        }
    }
	
   @Override
   public MetricDataReturnMap getMetricDataForResourceWithoutCachedData(long resourceID, long[] metricID, long startTime, long endTime) throws FSDBException {
       long fStartTime = System.currentTimeMillis();
       try {
            // Same wrapper as getMetricDataForResource, but timed under its own counter key.
            return super.getMetricDataForResourceWithoutCachedData(resourceID, metricID, startTime, endTime);
        }catch(FSDBException ex){
           onFsdbException(ex);
           throw ex;
        }finally{
            if(logger.isDebugEnabled()) {
                functionCounter.updateFunctionsCountAndLog("getMetricDataForResourceWithoutCachedData", System.currentTimeMillis() - fStartTime);
            }
        }
   }
	
	@Override
	public AvailableTimeRangeReturn getAvailableTimerange(long metricID) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getAvailableTimerange(metricID);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getAvailableTimerange", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public AvailableMetricsReturn getAvailableMetrics(long resourceID) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getAvailableMetrics(resourceID);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getAvailableMetrics", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public AvailableMetricsReturn getAvailableMetricsForTimeRange(long resourceID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getAvailableMetricsForTimeRange(resourceID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getAvailableMetricsForTimeRange", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public AttributeLastValueReturnMap getAttributeLastValues(int resourceID, int[] attrID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getAttributeLastValues(resourceID, attrID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getAttributeLastValues", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public int[] getCachedInactiveResources(long timeThreshold) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getCachedInactiveResources(timeThreshold);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getCachedInactiveResources", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public ActiveMetricsReturn getActiveMetrics(int[] resourceID) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getActiveMetrics(resourceID);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getActiveMetrics", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
	public long[] getAvailableResources() throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getAvailableResources();
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getAvailableResources", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void freeFileSpace(long resourceID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// A corrupted-file failure while freeing space still raises an alert before the
			// exception is rethrown.
			super.freeFileSpace(resourceID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("freeFileSpace", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void defragmentCache() throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// Cache maintenance uses the same wrapper, so its failures are logged and can also
			// produce alerts.
			super.defragmentCache();
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("defragmentCache", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	@Override
	public void flushCacheFiles() throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			super.flushCacheFiles();
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("flushCacheFiles", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
	public void flushCacheData(long resourceId) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
      try {
         super.flushCacheData(resourceId);
      } catch (FSDBException ex) {
         onFsdbException(ex);
         throw ex;
      } finally {
         if (logger.isDebugEnabled()) {
            functionCounter.updateFunctionsCountAndLog("flushCacheData", System.currentTimeMillis() - fStartTime);
         }
      }
   }

	@Override
	public void releaseResourceCache(int[] resourceIds) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
		   	super.releaseResourceCache(resourceIds);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("releaseResourceCache", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void deleteFile(long resourceID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// Deletion failures go through onFsdbException like the read paths do, so a
			// CorruptedFileException here can also raise an alert.
			super.deleteFile(resourceID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally {
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("deleteFile", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	
	@Override
	public void rollupData(long resourceID, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// Rollup failures are reported with this accessor's own isRollup value.
			super.rollupData(resourceID, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("rollupData", System.currentTimeMillis() - fStartTime);
			}
		}
	}

	@Override
	public void convertRollupFile(FSDBAccessor rollupFsdb, long resourceIds, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			// rollupFsdb is another accessor handed straight to the superclass. Any failure is
			// reported through this instance's isRollup, not the target's.
			super.convertRollupFile(rollupFsdb, resourceIds, startTime, endTime);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("convertRollupFile", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void deleteResourceMetrics(int resourceID, int[] attrID) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			super.deleteResourceMetrics(resourceID, attrID);
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("deleteResourceMetrics", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	@Override
	public HddInfoList getHddInfo() throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getHddInfo();
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getHddInfo", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	@Override
	public FsdbFileList getFsdbFiles(long resourceId, long startTime, long endTime) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getFsdbFiles(resourceId, startTime, endTime);
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getFsdbFiles", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	@Override
	public byte[] getFileContent(long resourceId, String fileName) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			return super.getFileContent(resourceId, fileName);
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("getFileContent", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void saveFileContent(long resourceId, String fileName, long modTime, byte[] byteArray) throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			super.saveFileContent(resourceId, fileName, modTime, byteArray);
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("saveFileContent", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	
	@Override
	public void updateSettings() throws FSDBException {
		long fStartTime = System.currentTimeMillis();
		try {
			super.updateSettings();
		}catch(FSDBException ex){
		   	onFsdbException(ex);
		   	throw ex;
		}finally{
			if(logger.isDebugEnabled()) {
				functionCounter.updateFunctionsCountAndLog("updateSettings", System.currentTimeMillis() - fStartTime);
			}
		}
	}
	@Override
	public void shutDown(){
	    try {
            super.shutDown();
        } catch (FSDBException e) {
            logger.error("Failed to shut down fsdb.", e);
        }
	}
	
	/**
	 * Shared error hook for the wrapped calls. It logs every exception it receives. Only for a
	 * CorruptedFileException on an accessor whose isRollup is non-null does it ask FsdbMain.fsdb
	 * to raise an alert, passing the resource id, file name, repaired flag and isRollup. Any
	 * Exception thrown while logging or alerting, including a null FsdbMain.fsdb, is reduced to a
	 * warning, so the caller can still rethrow the original.
	 */
	private void onFsdbException(FSDBException ex){
		try {
			logger.error("FSDB throws an exception: " + ExceptionUtils.getMessage(ex));
			// A plain FSDBException, or any exception when isRollup is null, ends at the log line
			// above.
			if(ex instanceof CorruptedFileException && isRollup != null){
			    CorruptedFileException cfex = (CorruptedFileException)ex;
	    		int resourceId = cfex.getResourceId();
	    		FsdbMain.fsdb.generateAlertForCorruptedFile(resourceId, cfex.getFileName(), cfex.isRepaired(), isRollup);
			}
		} catch (Exception e) {
			// Only the alert failure's message is logged; its stack trace is dropped.
			logger.warn("Failed to create an alert: " + e.getMessage());
		}
	}
}
