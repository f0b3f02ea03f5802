/*
 * Builds and maintains a per-resource capacity metric cache held in Geode regions. The cache maps
 * a resource id to a map from attribute id to CapacityDatapoints, and a second region maps a
 * resource id to attribute-key strings and their attribute ids. getAttributesToBeCachedForCapacity
 * and addResourceToBeCachedForCapacityPrecomputation filter a resource's attribute caches, through
 * isApplicableForCaching, down to the metrics and instanced attributes listed in the resource
 * kind's CapacityMetricsToCollect. They wrap each match as an AttributeIdLastKnownHolder, and the
 * second method then feeds them to addLastKnownDatapointToCapacityMetricCache.
 * removeResourceFromCapacityCache drops one resource from both regions.
 * removeUnusedMetricsFromCapacityCache prunes attributes not updated within a day from the local
 * view. No method here takes a lock.
 */
package com.galvarex.analytics.capacity;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeIdLastKnownHolder;
import com.galvarex.analytics.dataobject.CapacityDatapoints;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.GenericContainerUtils;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityMetricsToCollect;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class CapacityMetricCacheUtil {

	private static final Logger logger = Logger.getLogger(CapacityMetricCacheUtil.class);
    /**
     * 86,400,000 ms, used by removeUnusedMetricsFromCapacityCache as the age beyond which an
     * attribute is pruned.
     */
    public static final long ONE_DAY_DELTA_IN_MILLISECS = TimeUnit.DAYS.toMillis(1);
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    public static final long TEN_MINUTE_DELTA_IN_MILLISECS = 10 * 60 * 1000;

    /**
     * For a resource missing from the region, a new map is built and put once, after the loop. For
     * a resource already present, the loop adds to the map that get returned. Failures are caught
     * per metric, so one bad holder does not stop the rest from being processed.
     */
    public static void addLastKnownDatapointToCapacityMetricCache(Integer resourceId, Set<AttributeIdLastKnownHolder> metrics) {
        Region<Integer, Map<Integer, CapacityDatapoints>> capacityMetricCache = AnalyticsMain.analytics.getGemfireCommunicator().getCapacityMetricCache();

        Map<Integer, CapacityDatapoints> cachedCapacityDatapoints = capacityMetricCache.get(resourceId);
        boolean add = false;
        if (cachedCapacityDatapoints == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resource Id : " + resourceId + " not found. Adding this resource to capacity metric cache.");
            }
            cachedCapacityDatapoints = new HashMap<Integer, CapacityDatapoints>();
            add = true;
        }
        for (AttributeIdLastKnownHolder metric : metrics) {
            try {
                CapacityDatapoints cachedCapacityDatapoint = cachedCapacityDatapoints.get(metric.attributeId);
                if (cachedCapacityDatapoint == null) {
                	if (logger.isDebugEnabled()) {
                   		logger.debug("Attribute id " + metric.attributeId + " not found for resource id : " + resourceId + ". Adding this attribute to capacity metric cache.");
                	}
                    cachedCapacityDatapoint = new CapacityDatapoints();
                    cachedCapacityDatapoints.put(metric.attributeId, cachedCapacityDatapoint);
                    // The key-to-id mapping is recorded only the first time an attribute id is
                    // seen for the resource, and only when the holder carries a key string.
                    if (metric.attributeKey != null) {
                    	addAttributeKeyToCache(resourceId, metric);
                    }
                }
                // A holder without a value still creates an empty CapacityDatapoints slot, but no
                // datapoint is added to it.
                if (metric.value != null) {
                    cachedCapacityDatapoint.addDatapoint(metric.timeStamp, metric.value);
                }           
            } catch (Exception e) {
                logger.error(ExceptionUtils.getFullStackTrace(e));
            }
        }
        if (add) {
        	capacityMetricCache.put(resourceId, cachedCapacityDatapoints);
        }
    }
    
    /**
     * Uses the same insert-if-absent pattern as the datapoint cache. A repeated attribute key
     * overwrites its previous attribute id.
     */
    public static void addAttributeKeyToCache(Integer resourceId, AttributeIdLastKnownHolder attrKeyInfo) {
    	Region<Integer, Map<String, Integer>> attributeKeyToIdMappingPerResource = AnalyticsMain.analytics.getGemfireCommunicator().getAttributeKeyToIdMappingPerResource();
    	Map<String, Integer> attributeMapPerResource = attributeKeyToIdMappingPerResource.get(resourceId);
    	boolean add = false; 
    	if (attributeMapPerResource == null) {
    		add = true;
    		attributeMapPerResource = new HashMap<String, Integer>(); 
    	}
    	attributeMapPerResource.put(attrKeyInfo.attributeKey, attrKeyInfo.attributeId);
        if (add) {
        	attributeKeyToIdMappingPerResource.put(resourceId, attributeMapPerResource);
        }
    }
    
    /**
     * Removes the resource from both regions, so no key mappings are left behind for a resource
     * whose datapoints are gone.
     */
    public static void removeResourceFromCapacityCache(Integer resId) {
    	Region<Integer, Map<Integer, CapacityDatapoints>> capacityMetricCache = AnalyticsMain.analytics.getGemfireCommunicator().getCapacityMetricCache();
    	Region<Integer, Map<String, Integer>> attributeKeyToIdMappingPerResource = AnalyticsMain.analytics.getGemfireCommunicator().getAttributeKeyToIdMappingPerResource();
    	capacityMetricCache.remove(resId);	
    	attributeKeyToIdMappingPerResource.remove(resId);
        if (logger.isDebugEnabled()) {
            logger.debug("Removed Resource id : " + resId + " from Capacity metric cache." );
        }
    }
    
    /**
     * Empties the static map GenericContainerUtils.capMetricToCollect.
     */
    public static void handleRedescribe() {
    	logger.info("Handle redescribe by clearing out map for capacity metric to collect.");
    	GenericContainerUtils.capMetricToCollect.clear();
    }
    
    /**
     * Returns null only when rc is null. Otherwise it returns a set, possibly empty, and it never
     * writes to the cache. Metrics that apply but have no last value are left out here and only
     * logged. If the lookup of the metrics to collect fails, both key sets stay null, no metric
     * matches and the result is empty.
     */
    public static Set<AttributeIdLastKnownHolder> getAttributesToBeCachedForCapacity(ResourceCache rc) {
        Set<AttributeIdLastKnownHolder> metricsToBeCached = null;
        if (rc != null) {
        	String adapterKind = rc.getAdapterKind();
            String resourceKind = rc.getResourceKind();
            int resourceId = rc.getResourceId();
            metricsToBeCached = new HashSet<AttributeIdLastKnownHolder>();
            try {
                if (rc.getAttributeCache() != null && !rc.getAttributeCache().isEmpty()) {
                    Set<MetricKey> capacityMkeys = null;
                    Set<MetricKey> capacityAkeys = null;
                    Collection<AttributeCache> attCache = rc.getAttributeCache();
                    try {
                        ResourceKindKey resKndKey = new ResourceKindKey(adapterKind, resourceKind);
                        CapacityMetricsToCollect capacityMetrics = GenericContainerUtils.getCapacityMetricsToCollect(resKndKey);
                        capacityAkeys = capacityMetrics.attributeKeys;
                        capacityMkeys = capacityMetrics.metricKeys;
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getFullStackTrace(e));
                    }
                   
                    for (AttributeCache result : attCache) {
                        MetricKey mk = result.getMetricKey();
                        boolean isApplicableForCapacity = false;
                        Double lastValue = null; Long timeStamp = null;
                        if (isApplicableForCaching(capacityMkeys, capacityAkeys, mk, isApplicableForCapacity)) {
                            if (result.getLastValue() != null) {
                                lastValue = result.getLastValue();
                                timeStamp = result.getLastTimestamp();
                                String mkey = null;
                                // Only instanced metric keys pass their string form. Non-instanced
                                // metrics pass null.
                                if (result.getMetricKey().isInstanced()) {
                                    mkey = result.getMetricKey().toString();
                                }
                                metricsToBeCached.add(new AttributeIdLastKnownHolder(timeStamp, lastValue,result.getAttributeId(), mkey));
                            } else {
                                logger.debug(String.format("Metric Key [%s] for resource %d is applicable for caching for capacity pre-computation but last known value is unknown.", mk, resourceId));
                            }
                        } else {
                        	if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Metric Key [%s] for resource %d is not applicable for caching for capacity pre-computation.", mk, resourceId));
                        	}
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
            } finally {
                if (metricsToBeCached != null && !metricsToBeCached.isEmpty()) {
                	if (logger.isDebugEnabled()) {
                        logger.debug("Number of metrics added to cache metrics for resource id : " + resourceId + " of Resource Kind : [" + adapterKind + resourceKind + "] for per-computation are : " + metricsToBeCached.size());
                	}
                }
            }
        }
        return metricsToBeCached;
    }

	/**
	 * An instanced key matches when the base key for its attribute, from MetricKeyReferences, is
	 * among the attribute keys. Any other key, or an instanced key when the attribute keys are
	 * null, matches only by exact presence in the metric keys. The last parameter is the default
	 * result, and both callers pass false.
	 */
	private static boolean isApplicableForCaching(Set<MetricKey> capacityMkeys, Set<MetricKey> capacityAkeys, MetricKey mk, boolean isApplicableForCapacity) {
		if (mk != null) {
		    if (capacityAkeys != null && mk.isInstanced()) {
		        if (capacityAkeys.contains(MetricKeyReferences.getMetricKey(mk.getAttribute()))) {
		            isApplicableForCapacity = true;
		        }
		    } else {
		        if (capacityMkeys != null && capacityMkeys.contains(mk)) {
		            isApplicableForCapacity = true;
		        }
		    }
		}
		return isApplicableForCapacity;
	}
    
    /**
     * Unlike getAttributesToBeCachedForCapacity, this keeps applicable metrics that have no last
     * value, with a null timestamp and value, so they get an empty slot in the cache. The write
     * runs in finally, so holders collected before an exception are still cached. It needs at
     * least one holder and a resourceId greater than 0.
     */
    public static void addResourceToBeCachedForCapacityPrecomputation(int resourceId, Collection<AttributeCache> attCache, String adapterKind, String resourceKind) {
        Set<AttributeIdLastKnownHolder> metricsToBeCached = new HashSet<AttributeIdLastKnownHolder>();
        try {
            if (attCache != null && !attCache.isEmpty()) {
                Set<MetricKey> capacityMkeys = null;
                Set<MetricKey> capacityAkeys = null;
                try {
                    ResourceKindKey resKndKey = new ResourceKindKey(adapterKind, resourceKind);
                    CapacityMetricsToCollect capacityMetrics = GenericContainerUtils.getCapacityMetricsToCollect(resKndKey);
                    capacityAkeys = capacityMetrics.attributeKeys;
                    capacityMkeys = capacityMetrics.metricKeys;
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getFullStackTrace(e));
                }
               
                for (AttributeCache result : attCache) {
                    MetricKey mk = result.getMetricKey();
                    boolean isApplicableForCapacity = false;
                    Double lastValue = null; Long timeStamp = null;
                    if (isApplicableForCaching(capacityMkeys, capacityAkeys, mk, isApplicableForCapacity)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(mk + " is applicable to be collected for Resource Kind : [" + adapterKind + " , " + resourceKind +  "] and  resource " + resourceId);
                        }                   
                        if (result.getLastValue() != null) {
                            lastValue = result.getLastValue();
                            timeStamp = result.getLastTimestamp();
                        }
                        String mkey = null;
                        if (result.getMetricKey().isInstanced()) {
                            mkey = result.getMetricKey().toString();
                        }
                        metricsToBeCached.add(new AttributeIdLastKnownHolder(timeStamp, lastValue,result.getAttributeId(), mkey));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        } finally {
            if (!metricsToBeCached.isEmpty() && resourceId > 0) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Number of metrics added to cache metrics for resource id : " + resourceId + " of Resource Kind : [" + adapterKind + resourceKind + "] for per-computation are : " + metricsToBeCached.size());
                    }
                    addLastKnownDatapointToCapacityMetricCache(resourceId, metricsToBeCached);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }
    }
    
    /**
     * Works on the local view of the capacity metric cache. Example: at a current time of
     * 200,000,000 the cutoff is 113,600,000, and every attribute whose datapoints are null or not
     * updated after that time is dropped. Removal goes through the iterator so that the map can be
     * changed while it is walked. A resource whose map ends up empty keeps its entry.
     */
    public static void removeUnusedMetricsFromCapacityCache() {
    	try {
	        Region<Integer, Map<Integer, CapacityDatapoints>> capacityMetricCache = AnalyticsMain.analytics.getGemfireCommunicator().getLocalCapacityMetricCache();
	        if (capacityMetricCache != null) {
                long timeToCompare = AnalyticsTimer.getCurrentTimeInMillis() - ONE_DAY_DELTA_IN_MILLISECS;
                Date comparisionDate = new Date(timeToCompare);
                for (Map.Entry<Integer, Map<Integer, CapacityDatapoints>> entry : capacityMetricCache.entrySet()) {
                    Integer resId = entry.getKey();
                    Map<Integer, CapacityDatapoints> cache = entry.getValue();
                    if (cache != null && !cache.isEmpty()) {
                        Iterator<Map.Entry<Integer, CapacityDatapoints>> it = cache.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, CapacityDatapoints> cacheEntry = it.next();
                            Integer attrId = cacheEntry.getKey();
                            CapacityDatapoints cd = cacheEntry.getValue();
                            if (cd == null || !cd.cacheUpdatedAfter(timeToCompare)) {
		                    	if (logger.isDebugEnabled()) {
		                            logger.info(String.format("Removing attribute id %d for resource id %d since it is not been updated since [ %s ]", attrId, resId, comparisionDate));
		                    	}
                                it.remove();
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("No capacity metric cache for resource id : " + resId);
                    	}
                    }
                }
	        } else {
                if (logger.isDebugEnabled()) {
                    logger.error("No capacity metric key cache found");
            	}
	        }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getFullStackTrace(e));
        }

    }
}
