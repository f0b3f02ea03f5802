/*
 * Periodically refreshes computed and system metrics for the resource caches this node holds as
 * primary. run waits the configured interval in minutes and then calls doRun, until a stop is
 * requested. doRun sorts the resource ids and works through them in portions of 1000. For each
 * portion, every cache adds its needs to a shared parameter wrapper, one client call fetches
 * results for the whole portion, and each cache then receives its own slice. When a portion
 * requests nothing, each cache receives the shared empty result instead.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class ComputedAndSystemMetricsRetrieverThread extends BaseThread {
    private final static Logger logger = Logger.getLogger(ComputedAndSystemMetricsRetrieverThread.class.getName());
    /**
     * Shared result with all three parts null, handed to caches when nothing had to be fetched.
     */
    private static ComputedAndSystemMetricsResult.ComputedAndSystemMetrics emptyResult = new ComputedAndSystemMetricsResult.ComputedAndSystemMetrics(null, null, null);

    public ComputedAndSystemMetricsRetrieverThread() {
        super("ComputedAndSystemMetricsRetriever");
    }

    @Override
    public void run() {
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        // The interval is read on every loop, so a configuration change applies to the next wait;
        // e.g. 5 minutes becomes 300,000 ms. The first pass only happens after the first wait.
        while (!waitForStopEvent(analyticsConfiguration.getSystemMetricsRetrieveInterval() * 60L * 1000L)) {
            doRun();
        }
    }

    public void doRun() {
        try {
            // One timestamp is taken per pass and used in every portion's request.
            long timestamp = AnalyticsTimer.getCurrentTimeInMillis();
            Region<Integer, ResourceCache> localPrimaryResourceCaches = AnalyticsMain.analytics.getGemfireCommunicator()
                    .getLocalPrimaryResourceCaches();
            // Passing through a TreeSet orders the ids ascending, so portions are taken in id
            // order.
            List<Integer> localResourceIds = new ArrayList<Integer>(new TreeSet<Integer>(localPrimaryResourceCaches.keySet()));
            while (!localResourceIds.isEmpty()) {
                List<Integer> resourcePortion = null;
                int portionSize = 1000;
                // extract part of the resources list for further processing
                if (localResourceIds.size() <= portionSize) {
                    resourcePortion = localResourceIds;
                } else {
                    // subList is a view of the first 1000 ids of the backing list.
                    resourcePortion = localResourceIds.subList(0, portionSize);
                }
                ComputedAndSystemMetricsParamWrapper paramWrapper = new ComputedAndSystemMetricsParamWrapper(timestamp);
                for (Integer resourceId : resourcePortion) {
                    ResourceCache resourceCache = localPrimaryResourceCaches.get(resourceId);
                    if (null != resourceCache) {
                        // Each cache records what it needs in paramWrapper; allResources stays
                        // empty when none of them needs anything.
                        resourceCache.resolveEntries(paramWrapper);
                    }
                }

                AnalyticsInternalClient client = AnalyticsMain.analytics.getAnalyticsInternalClient();
                if (!paramWrapper.allResources.isEmpty()) {
                    ComputedAndSystemMetricsResult result = client.getComputedAndSystemMetrics(paramWrapper);
                    if (logger.isInfoEnabled()) {
                        if (result.isSucceededCompletely()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("getComputedAndSystemMetrics succeeded, retrieved " + result.getComputedMetrics().size() + " metrics.");
                            }
                        } else if (result.isSucceededPartially()) {
                            logger.info("getComputedAndSystemMetrics succeeded partially: " + result.getErrorMessage());
                        } else {
                            logger.info("getComputedAndSystemMetrics failed: " + result.getErrorMessage());
                        }
                        if (logger.isDebugEnabled()) {
                            if (null != result.getTracer()) {
                                logger.debug("Call stack trace: " + result.getTracer().toString());
                            }
                        }
                    }
                    // Caches are looked up again by id, and those no longer present are skipped.
                    for (Integer resourceId : resourcePortion) {
                        ResourceCache resourceCache = localPrimaryResourceCaches.get(resourceId);
                        if (null != resourceCache) {
                            UUID resourceUuid = resourceCache.getResourceUuid();
                            ComputedAndSystemMetricsResult.ComputedAndSystemMetrics computedAndSystemMetrics = result.getResourceComputedAndSystemMetrics(resourceUuid);
                            logMissingData(resourceUuid, paramWrapper, computedAndSystemMetrics);
                            // The request parameters are stored with the result in each cache.
                            resourceCache.setComputedAndSystemMetricsResult(paramWrapper.param, computedAndSystemMetrics);
                        }
                    }
                } else {
                    // there is nothing to retrieve from server, assume it retrieved successfully
                    for (Integer resourceId : resourcePortion) {
                        ResourceCache resourceCache = localPrimaryResourceCaches.get(resourceId);
                        if (null != resourceCache) {
                            resourceCache.setComputedAndSystemMetricsResult(paramWrapper.param, emptyResult);
                        }
                    }
                }
                // Clearing the portion removes those ids from localResourceIds, either through the
                // view or as the whole list. That is what moves the loop on and ends it: e.g.
                // 2,500 ids run as portions of 1000, 1000 and 500.
                resourcePortion.clear();
            }
        } catch (Throwable e) {
            String msg = "Error occurred while running ComputedMetricsDataRetrieverThread: " + ExceptionUtils.getMessage(e);
            logger.error(msg, e);
        }
    }

    /**
     * Warns about a part of the result that came back null only when that part was requested for
     * this resource, that is, when the resource has an entry in the matching map of the request.
     */
    private void logMissingData(UUID resourceUuid, ComputedAndSystemMetricsParamWrapper paramWrapper, ComputedAndSystemMetricsResult.ComputedAndSystemMetrics computedAndSystemMetrics) {
        if (computedAndSystemMetrics.computedMetrics == null) {
            if (paramWrapper.param.computedMetricsResources.get(resourceUuid) != null) {
                logger.warn("No data received for computed metrics of resource : " + resourceUuid);
            }
        }
        if (computedAndSystemMetrics.systemMetrics == null) {
            Set<UUID> childrentSet = paramWrapper.param.systemMetricsResources.get(resourceUuid);
            if (childrentSet != null) {
                logger.warn("No data received for child health attributes of resource : " + resourceUuid + ", childrenIds= " + childrentSet);
            }
        }
        if (computedAndSystemMetrics.populationMetrics == null) {
            Set<UUID> childrentSet = paramWrapper.param.groupResources.get(resourceUuid);
            if (childrentSet != null) {
                logger.warn("No data received for population counts of resource : " + resourceUuid + ", childrenIds= " + childrentSet);
            }
        }
    }
}
