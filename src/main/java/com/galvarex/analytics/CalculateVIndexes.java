/*
 * Computes per-resource violation indexes and persists them on a separate thread. An index is the
 * average ratio of an active-alarm series to an all-metrics series over the most recent 30, 60 and
 * 90 days, and the results are held in a singleton map. calculateViolationIndex fills the map for
 * one resource and getVIndexes hands out a copy. finalStoreVIndexes runs getVIndexesOnMember on
 * the members of ANALYTICS_GROUP, merges the maps and starts a StoreVIndexes thread that writes
 * them to a region cache and the database under a named lock. reset prunes entries for resources
 * that are no longer present, and a shared VindexesStatistics adds up calculation and store times
 * for logging.
 */
package com.galvarex.analytics;

import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.ResourceViolationValue;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;
import com.vmware.statsplatform.persistence.util.LockUtils;
import com.vmware.vcops.analytics.api.AnalyticsInternalInterface;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class CalculateVIndexes {
    private static final Logger logger = Logger.getLogger(DTWrapper.class.getName());

    private static CalculateVIndexes instance = new CalculateVIndexes();
    /**
     * Maps a resource id to a three-slot array for the 30, 60 and 90 day spans; NaN marks a span
     * with no value.
     */
    private final Map<Integer, double[]> resourcesVIndexes = new HashMap<>();
    /**
     * Static, so every calculation and every StoreVIndexes thread adds to the same totals.
     */
    private static final StoreVIndexes.VindexesStatistics vindexesStatistics = new StoreVIndexes.VindexesStatistics();

    private void pushinVIndexList(int resourceId, double[] viArray)
    {
        resourcesVIndexes.put(resourceId, viArray);
    }

    public static CalculateVIndexes getInstance() {
        return instance;
    }

    private void storeVIndexes(Map<Integer, double[]> vIndexesToSave) {

        StoreVIndexes storeVIndexes = new StoreVIndexes(vIndexesToSave, vindexesStatistics);
        storeVIndexes.start();
    }

    /**
     * Walks both series backward from the newest sample, pairing samples with equal timestamps,
     * and stores the array even when no pair matched, in which case all three slots stay NaN.
     */
    public void calculateViolationIndex(int resourceId, long endTime, MetricDataReturn activeAlarms,
            MetricDataReturn allMetrics) {
        long start = 0;
        try {
            if (logger.isInfoEnabled()) {
                start = System.currentTimeMillis();
            }
            // Missing inputs, or series whose timestamp and value arrays differ in length, return
            // without touching the map; the finally block still records the elapsed time.
            if (activeAlarms == null || allMetrics == null) {
            	return;
            }

            long[] timeStamps1 = activeAlarms.getTimeStamp();
            long[] timeStamps2 = allMetrics.getTimeStamp();
            double[] values1 = activeAlarms.getValue();
            double[] values2 = allMetrics.getValue();
    		if (timeStamps1 == null || timeStamps2 == null || values1 == null || values2 == null) {
    			return;
    		}
    		if(timeStamps1.length != values1.length || timeStamps2.length != values2.length) {
    			return;
    		}

    		double[] viArray = new double[] {Double.NaN, Double.NaN, Double.NaN};
    		double vi = 0d;
    		int count = 0;
    		int periodCount = 0;
    		// 2,592,000,000 ms is 30 days, the width of each span.
    		long interval = 2592000000L;
    		long timePeriod = interval;
    		boolean finished = true;
    		// Both indices drop each step; the branches below that add one to an index cancel its
    		// drop, so only the side with the newer timestamp moves back, which lines the two
    		// series up by timestamp.
    		for (int i = values1.length - 1, j = values2.length - 1; i >= 0 && j >= 0; i--, j--) {
                long ts1 = timeStamps1[i];
                long ts2 = timeStamps2[j];
    			if (ts1 == ts2) {
    				if (Double.isNaN(values1[i]) || Double.isNaN(values2[j])) {
    					continue;
    				}
    				// accumulate the ratio of active alarms to all metrics
    				if(values2[j] != 0) {
    					vi += (values1[i] / values2[j]);
    				}
    				count++;
    				// The first sample lying beyond the current span is included, then the running
    				// average is written to this span and every longer one. Example: with pairs 10
    				// and 31 days before endTime, the second pair lands here and all three slots
    				// get (r1 + r2) / 2.
    				if (endTime - ts1 > timePeriod) {
                        // got all values for each period defined
                        finished = true;
                        timePeriod += interval;
                        for (int k = periodCount; k < 3; k++) {
                            viArray[k] = vi / count;
                        }
                        // Once the 90-day slot has been written, the walk stops.
                        if (periodCount == 2) {
                            break;
                        }
                        periodCount++;
                    }
    				else {
                        finished = false;
                    }
    			} else if (ts1 > ts2) {
    				j++;
    			} else {
    				i++;
    			}
    		}
    		// If the last matched pair fell inside the current span, the average so far goes to
    		// that span and the longer ones; after a boundary crossing the slots were already
    		// written above.
    		if(finished == false) {
                for(int k = periodCount; k < 3; k++ ) {
                    viArray[k] = vi / count;
                }
    		}

    		pushinVIndexList(resourceId, viArray);
    	} catch (Exception e) {
            logger.error("Error in calculateViolationIndex for resourceId=" + resourceId + ". " + e.getMessage(), e);
        } finally {
            if (logger.isInfoEnabled()) {
                vindexesStatistics.addCalcTime(System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * When two member maps share a resource id, the later map wins. Saving happens on a new
     * thread, so this returns before anything is stored.
     */
    public void finalStoreVIndexes()
    {
        String funcFullName = AnalyticsInternalInterface.class.getSimpleName() + ".getVIndexesOnMember";
        List<Map<Integer, double[]>> resVIndex = GemfireFunctionExecutor.onMembers(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(), null);
        Map<Integer, double[]> resourcesVIndexesLocal = new HashMap<>();
        if (resVIndex != null) {
            for (Map<Integer, double[]> res : resVIndex) {
                resourcesVIndexesLocal.putAll(res);
            }
        }
        storeVIndexes(resourcesVIndexesLocal);
    }

    public Map<Integer, double[]> getVIndexes()
    {
        if(resourcesVIndexes == null) {
            return Collections.emptyMap();
        }
        // A copy is returned so callers can iterate it while calculations keep writing the live
        // map.
        Map<Integer, double[]> temp = new HashMap<>(resourcesVIndexes);
        return temp;
    }

    public void reset(Set<Integer> resourceIds) {
        Set<Integer> indexRes = resourcesVIndexes.keySet();
        // Nothing is removed when every stored id is still in the given set.
        if(!resourceIds.containsAll(indexRes))
        {
            // Iterating over a copy of the keys lets entries be removed from the map without
            // disturbing the loop.
            Set<Integer> indexRes2 = new HashSet<>(indexRes);
            for(Integer resID : indexRes2)
            {
                if(!resourceIds.contains(resID))
                {
                    resourcesVIndexes.remove(resID);
                }
            }
        }
        // Statistics are cleared on every reset, whether or not entries were pruned.
        vindexesStatistics.reset();
    }

    public void logStatistics() {
        vindexesStatistics.logStatistics();

    }

    /**
     * This class
     * save calculated Violation Indexes in the database in the separate thread.
     * 
     */
    public static class StoreVIndexes extends Thread {
        /**
         * Copied in the constructor, so later changes to the caller's map do not reach this
         * thread.
         */
        private final Map<Integer, double[]> vIndexesToSave;
        private VindexesStatistics vindexesStatistics;
        private final static Object syncSave = new Object();
        private IResourceViolationInfoDataService resourceViolationInfoDataService = AnalyticsMain.analytics.getDataServiceContainer().getResourceViolationInfoDataService();

        private static final String RESOURCE_VIOLATION_LOCK = "ResourceViolationLock";
        private static final Integer TIMEOUT = 60 * 1000;
        /**
         * The lock is requested with TIMEOUT, 60,000, and a lease of 1.5 times that, 90,000.
         */
        private static final Integer LEASE = (int) (TIMEOUT * 1.5);

        public StoreVIndexes(Map<Integer, double[]> vIndexesToSave, VindexesStatistics vindexesStatistics) {
            super("VIndexes store thread");
            this.vIndexesToSave = new HashMap<>(vIndexesToSave);
            this.vindexesStatistics = vindexesStatistics;
        }

        public void run() {
            try {
                storeVIndexes(vIndexesToSave);
            } catch (Exception e) {
                logger.error("Exception in StoreVIndexes thread. The reason is " + e.getMessage(), e);
            }
        }

        private void storeVIndexes(Map<Integer, double[]> vIndexesToSave)
        {
            long start = 0;
            if (logger.isInfoEnabled())
            {
                start = System.currentTimeMillis();
                logger.log(CustomLogLevel.information, "Started thread for storing VIndexes size=" + vIndexesToSave.size());
            }

                // Split into 3 groups each for each time interval
                int size = vIndexesToSave.keySet().size();
                ArrayList<ResourceViolationValue> interval30 = new ArrayList<>(size);
                ArrayList<ResourceViolationValue> interval60 = new ArrayList<>(size);
                ArrayList<ResourceViolationValue> interval90 = new ArrayList<>(size);
                for (Integer resourceId : vIndexesToSave.keySet()) {
                    double[] vIndexes = vIndexesToSave.get(resourceId);

                    for (int i = 0; i < vIndexes.length; i++) {
                        int interval = (i + 1) * 30;
                        if (!Double.isNaN(vIndexes[i])) {
                            ResourceViolationValue resVio = new ResourceViolationValue(resourceId, vIndexes[i]);
                            switch (interval) {
                            case 30:
                                interval30.add(resVio);
                                break;
                            case 60:
                                interval60.add(resVio);
                                break;
                            case 90:
                                interval90.add(resVio);
                                break;
                            }
                        }
                    }
                }

                // Each list is sorted by the natural ordering of ResourceViolationValue before it
                // is saved.
                Collections.sort(interval30);
                Collections.sort(interval60);
                Collections.sort(interval90);

                final ResourceViolationValue[] res30 = interval30.toArray(new ResourceViolationValue[interval30.size()]);
                final ResourceViolationValue[] res60 = interval60.toArray(new ResourceViolationValue[interval60.size()]);
                final ResourceViolationValue[] res90 = interval90.toArray(new ResourceViolationValue[interval90.size()]);

            try {
                // Both writes run under the lock named RESOURCE_VIOLATION_LOCK and share one
                // update timestamp, so the cache and the database receive the same snapshot.
                LockUtils.executeWithLock(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        long updateTs = AnalyticsTimer.getCurrentTimeInMillis();
                        // 1) save in cache
                        ResourceViolationInfoRegion.getInstance().saveViolationIndex(res30, res60, res90, updateTs);

                        // 2) Save in database
                        ResourceViolationInfo kvInfo = new ResourceViolationInfo(res30, res60, res90, updateTs);
                        resourceViolationInfoDataService.createOrUpdateResourceViolationInfo(kvInfo);

                        return null;
                    }
                }, RESOURCE_VIOLATION_LOCK, TIMEOUT, LEASE);

            } catch (Exception e) {
	        	// A failed save is logged and dropped; the finally block still records the time.
	        	logger.error("Error in storeVIndexes. " + e.getMessage(), e);
	        	return;
            } finally {
                if (logger.isInfoEnabled()) {
                    vindexesStatistics.addStoreTime(System.currentTimeMillis() - start);
                    vindexesStatistics.logStatistics();
                logger.info("Finished thread for storing VIndexes");
            }
        }
        }

        /**
         * This static class for store VIndexes statistics
         * 
         */
        public static class VindexesStatistics {
            /**
             * Call counts and summed milliseconds for calculations and for store threads.
             */
            private long calcCount = 0, dbThreadsCount = 0;
            private Long calcTime = 0L, dbStoreTime = 0L;

            public void addCalcTime(long time) {
                synchronized (this) {
                    calcTime += time;
                    calcCount++;
                }
            }

            public void addStoreTime(long time) {
                synchronized (this) {
                    dbStoreTime += time;
                    dbThreadsCount++;
                }
            }

            public void logStatistics() {
                logger.info("VIndexes calculation report: " + " Calc Time = " + formatTime(calcTime) + ",\tCalc Called = " + calcCount + ",\t DB store Time = " + formatTime(dbStoreTime)
                        + ",\tThreads count = " + dbThreadsCount);
            }

            public String formatTime(long time) {
                // Each unit applies only strictly above its threshold, and the value is truncated:
                // 7,200,001 gives "2 hour", 3,600,000 gives "60 min", 59,999 gives "59 sec".
                if (time > 3600000L) {
                    return (time / 3600000L) + " hour";
                } else if (time > 60000L) {
                    return (time / 60000L) + " min";
                } else {
                    return (time / 1000L) + " sec";
                }
            }

            public synchronized void reset() {
                calcTime = 0L;
                calcCount = 0;
                dbStoreTime = 0L;
                dbThreadsCount = 0;
            }

        }

    }


}
