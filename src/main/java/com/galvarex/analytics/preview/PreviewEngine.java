package com.galvarex.analytics.preview;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMEntry;
import com.galvarex.alive.common.computedmetric.CMException;
import com.galvarex.alive.common.computedmetric.CMExecutor;
import com.galvarex.alive.common.computedmetric.CMParser;
import com.galvarex.alive.common.computedmetric.CMResult;
import com.galvarex.alive.common.computedmetric.CMToken;
import com.galvarex.alive.common.computedmetric.CMWhereClause;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Engine for generating preview for computed metric.
 *
 */
public class PreviewEngine implements CMCallback {

	public static final Logger logger = Logger.getLogger(PreviewEngine.class);
	
    /**
     * Start time of the preview period (in msecs).
     */
    private long startTime;

    /**
     * End time of the preview period (in msecs).
     */
    private long endTime;

    /**
     * The interval (minutes) between consecutive preview data points.
     * This is defined as number of minutes between two adjacent data points.
     */
    private int interval;

    /**
     * <code>true</code> if selects active resources only.
     */
    private boolean activeOnly;

    /**
     * The preview time of the metric most recently processed.
     * This is used to ignore the duplicated metric values.
     */
    private long metricTime;
    
    /**
     * Resource entry used for generating preview (mapped by id).
     */
    private Map<Integer, PResource> resources;

    /**
     * FSDB client.
     */
    private final FsdbClient fsdb;

    /**
     * Resource key of the resource that the preview is generated for.
     */
    private ResourceKey resourceKey;
    
    /**
     * Preloaded data points by resource id and attribute id.
     */
    private Map<Integer, Map<Integer, DataPointList>> preloadedDataPoints;
    
    /**
     * Constructor.
     *
     * @param fsdb FSDB client.
     */
    public PreviewEngine(FsdbClient fsdb) {
        // A null client is accepted here and rejected only when generatePreview runs.
        this.fsdb = fsdb;
        resources = new HashMap<Integer, PResource>();
    }

    /**
     * Gets start time of the preview period (in msecs).
     *
     * @return Start time (in msecs).
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Gets end time of the preview period (in msecs).
     *
     * @return End time (in msecs).
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Gets the interval (in minutes) between consecutive preview data points.
     *
     * @return Preview interval (in minutes).
     */
    public long getInterval() {
        // The value is widened to long. After a preview it reflects the clamped value, never less
        // than one.
        return interval;
    }

    /**
     * Is <code>true</code> if selects active resources only.
     *
     * @return <code>true</code> for selecting active resources only.
     */
    public boolean isActiveOnly() {
        return activeOnly;
    }

    /**
     * Gets the FSDB client.
     *
     * @return The FSDB client.
     */
    public FsdbClient getFsdbClient() {
        return fsdb;
    }

    /**
     * Generates preview values for a computed metric on a resource.
     *
     * @param expr Expression of computed metric to generate preview.
     * @param resourceKeyUuid UUID key of a resource to generate preview.
     * @param startTime Start time of the preview period (in msecs).
     * @param endTime End time of the preview period (in msecs).
     * @param interval Interval between consecutive preview values (in minutes).
     * @param activeOnly <code>true</code> if only select active resources.
     * @return Preview data points.
     * @throws Exception if error occurs during generating the preview.
     */
    public DataPointList generatePreview(String expr, ResourceKeyUuid resourceKeyUuid,
        long startTime, long endTime, int interval,
        boolean activeOnly) throws Exception {
        if (logger.isInfoEnabled()) {
            // SimpleDateFormat is not thread-safe, so a new instance is built for each call. It
            // formats in the JVM default time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            logger.info(String.format("Generating preview for resource (id: %s), expr: '%s', startTime: %s, endTime: %s, interval: %d min, activeOnly: %s",
                resourceKeyUuid != null ? resourceKeyUuid.resourceUuid : null, expr, df.format(new Date(startTime)), df.format(new Date(endTime)),
                interval, activeOnly ? "Yes" : "No"));
        }
        long enterTime = System.currentTimeMillis();
        // The FSDB client is checked before the resource UUID, so when both are missing only the
        // client error is reported.
        if (fsdb == null || resourceKeyUuid == null || resourceKeyUuid.resourceUuid == null) {
            String errMsg = fsdb == null ? "FSDB client is null." : "Resource UUID is null.";
            logger.error(errMsg);
            throw new Exception(errMsg);
        }
        // This key is what the "this" entry types and the resource-kind lookups resolve against
        // during the run.
        this.resourceKey = ResourceKeyIdCacheUtil.getResourceKeyByUuidFromGlobalCache(resourceKeyUuid.resourceUuid);
        if (this.resourceKey == null) {
            String errMsg = "ResourceKey not found by uuid = " + resourceKeyUuid.resourceUuid;
            logger.error(errMsg);
            throw new Exception(errMsg);
        }
        this.startTime = startTime;
        this.endTime = endTime;
        // Clamped to at least one minute so the loop below always advances. A zero or negative
        // interval would otherwise never reach endTime.
        this.interval = Math.max(1, interval);
        this.activeOnly = activeOnly;
        // A zero start value can never match, because only positive executor metric times are
        // accepted below.
        this.metricTime = 0L;
        // The resource cache and these fields belong to a single call. Each call overwrites them,
        // so one instance must run only one preview at a time.
        this.resources.clear();

        CMParser parser = new CMParser();
        CMToken.CMTokenArray tokens = parser.parse(expr);
        if (tokens == null) {
            // The parser fails by returning null tokens rather than throwing, so the failure is
            // turned into an exception here.
            String errMsg = String.format("Error at position %d: %s", parser.getErrPos() + 1, parser.getErrMsg());
            logger.error(errMsg);
            throw new Exception(errMsg);
        }

        // Save the 'unique' data points to a sorted map.
        TreeMap<Long, Double> resultDataPoints = new TreeMap<Long, Double>();
        // For example, an interval of 5 minutes is 300000 ms. Steps start at startTime, so the
        // resulting points fall on startTime plus multiples of this value.
        long intervalInMsecs = this.interval * 60000L;
        int warnings = 0;
        // Both ends are inclusive. With startTime 0, endTime 600000 and a 5-minute interval, this
        // evaluates at 0, 300000 and 600000. If endTime is before startTime, nothing is evaluated
        // and an empty list is returned.
        for (long timestamp = startTime; timestamp <= endTime; timestamp += intervalInMsecs) {
            // A new executor is created for each timestamp, so no executor state such as metric
            // time or errors carries over between steps.
            CMExecutor exec = new CMExecutor(tokens);
            CMResult result = exec.run(this, timestamp);
            if (result != null) {
            	Double numValue = result.getNumber();
            	CMCallback.PointArray ptArr = result.getPointArray();
            	// A result that is neither a number nor a point array aborts the whole preview,
            	// not just this timestamp.
            	if (numValue == null && ptArr == null) {
                    String errMsg = "Preview generation failed. Unexpected result type " + result.getType() + ".";
                    logger.error(errMsg);
                    throw new Exception(errMsg);
            	}
        		if (numValue != null) {
                    if (exec.getMetricTime() > 0) {
                    	// Only a repeat of the immediately preceding metric time is skipped. For
                    	// example, times 300000, 300000, 600000 keep two points. A time that
                    	// recurs later overwrites its earlier TreeMap entry instead.
                    	if (metricTime != exec.getMetricTime()) {
                    		metricTime = exec.getMetricTime();
                            resultDataPoints.put(metricTime, numValue);
                    	}
                    	else {
                            if (logger.isDebugEnabled())
                                logger.debug("Timestamp " + exec.getMetricTime() + " of computed metric stayed unchanged, skipping this data point.");
                    	}
                    }
                    else {
                        // We have a computed metric result but no metric timestamp.
                        if (logger.isDebugEnabled())
                            logger.debug("Timestamp of computed metric is invalid (timestamp=" + exec.getMetricTime() + "), skipping this data point.");
                    }
                }
        		else {
            		// Process the points for the result metric group mode.
            		for (CMCallback.Point pt : ptArr) {
                        // In group mode every returned point is kept, with no duplicate check. A
                        // point whose time is already in the map replaces the earlier value.
                        resultDataPoints.put(pt.time, pt.value);
            		}
        		}
            }
            else {
                // Only an unrecoverable error stops the preview. Any other null result counts as a
                // warning, and no point is produced for that timestamp.
                if (exec.isUnrecoverableError()) {
                    // Stop here as we have unrecoverable error.
                    String errMsg = "Generate preview failed at position "
                        + (exec.getErrPos() + 1) + ": " + exec.getErrMsg();
                    logger.error(errMsg);
                    throw new Exception(errMsg);
                }
                else {
                    // Warning: Log the error but go on.
                    warnings++;
                    if (logger.isDebugEnabled()) {
                        String errMsg = "Generate preview for timestamp " + timestamp + " failed at position "
                            + (exec.getErrPos() + 1) + ": " + exec.getErrMsg();
                        logger.debug(errMsg);
                    }
                }
            }
        }
        
        // Now save the data points to arrays.
        long[] timestamps = new long[resultDataPoints.size()];
        double[] values = new double[resultDataPoints.size()];
        int i = 0;
        // TreeMap iteration is in ascending key order, so the returned timestamps are sorted and
        // unique.
        for (Map.Entry<Long, Double> entry : resultDataPoints.entrySet()) {
            timestamps[i] = entry.getKey();
            values[i] = entry.getValue();
            ++i;
        }
        assert (i == resultDataPoints.size());
        logger.info(String.format("Returning %d generated data points for resource (id: %s), warnings: %d, elapsed time: %d msecs.",
            timestamps.length, resourceKeyUuid.resourceUuid, warnings, System.currentTimeMillis() - enterTime));

        return new DataPointList(timestamps, values);
    }

    /**
     * Gets preview resource entry by resource id.
     *
     * @param resId Resource id.
     * @return A resource entry for preview.
     * @throws CMException if error occurs.
     */
    public PResource getResource(int resId) throws CMException {
        // This creates and caches an entry on a miss, so it never returns null. The same PResource
        // is reused across all timestamps of one preview.
        PResource res = resources.get(resId);
        if (res == null) {
            res = new PResource(this, resId);
            resources.put(resId, res);
        }
        return res;
    }
    
    /**
     * Gets preview resource entry by resource key.
     *
     * @param resourceKey <code>ResourceKey</code> that matches the resource.
     * @return A resource entry for preview.
     * @throws CMException if error occurs.
     */
    private PResource getResource(ResourceKey resourceKey) throws CMException {
        PResource res = null;
        // This returns null when the key is not in the local cache. Callers then yield an empty
        // aggregate or an empty point array instead of failing.
        Integer resId = getResourceId(resourceKey);
        if (resId != null) {
        	res = getResource(resId);
        }
        return res;
    }

    /**
     * Gets resource id from resource key.
     *
     * @param resourceKey <code>ResourceKey</code> that matches the resource.
     * @return Resource id that matches the key.
     * 	Returns <code>null</code> if not found.
     * @throws CMException if error occurs.
     */
    private Integer getResourceId(ResourceKey resourceKey) throws CMException {
        XDBDocumentID xdbDocumentID = ResourceKeyIdCacheUtil.getXDBDocIdFromLocalCache(resourceKey);
        // A resource missing from the local cache is reported as null rather than as an error.
        if (xdbDocumentID == null) {
        	return null;
        }
        Integer resId = xdbDocumentID.getInternalId();
        assert(resId != null);
        return resId;
    }

    /******************************************************************************
     * Implementation of CMCallback interface.
     ******************************************************************************/

    /**
     * Gets aggregated value for given metric or attribute.
     *
     * @param entry Entry to query.
     * @param calcTime Timestamp for this calculation.
     * @return A aggregated value for given metric or attribute.
     * @throws CMException if error occurs.
     */
    public AggrMetric getAggregatedMetrics(CMEntry entry, long calcTime) throws CMException {
    	AggrMetric result = null;

    	// An entry type not listed here leaves the result null. Only the assert catches this, and
    	// it is skipped when assertions are disabled.
    	switch (entry.type) {
    	case et_resource_metric:
    		result = getAggregatedMetric(entry.resKey, entry.metricKey, calcTime, entry.condition);
			break;
    	case et_resource_kind_metric:
			result = getAggregatedMetric(entry.resKindKey, entry.metricKey, calcTime, entry.depth, entry.condition);
			break;
    	case et_this_metric:
			result = getAggregatedMetric(entry.metricKey, calcTime, entry.condition);
    		break;
    	case et_resource_attribute:
    		result = getAggregatedMetric(entry.resKey, entry.attrKey, calcTime, entry.condition);
			break;
    	case et_resource_kind_attribute:
			result = getAggregatedMetric(entry.resKindKey, entry.attrKey, calcTime, entry.depth, entry.condition);
			break;
    	case et_this_attribute:
			result = getAggregatedMetric(entry.attrKey, calcTime, entry.condition);
    		break;
        }
    	assert(result != null);
    	return result;
    }
    
    /**
     * Gets aggregated value for given metric on the current resource.
     *
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given metric.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(MetricKey metricKey,
    	long calcTime, CMWhereClause condition) throws CMException {
    	return getAggregatedMetric(resourceKey, metricKey, calcTime, condition);
    }
    
    /**
     * Gets aggregated value for given metric matched by a given <code>ResourceKey</code>.
     *
     * @param resKey <code>ResourceKey</code> that matches a resource.
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given metric.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(ResourceKey resKey, MetricKey metricKey,
    	long calcTime, CMWhereClause condition) throws CMException {
    	PResource resource = getResource(resKey);
    	if (resource == null)
    		return new AggrMetric();

        // Data is preloaded only on the first step of the loop, whose timestamp equals startTime.
        // Later steps read from memory through getPreloadedDataPoints, so an entry first evaluated
        // on a later step has nothing preloaded for it.
        if (calcTime == startTime) {
        	MetricKey conditionMetricKey = condition != null ? condition.metric : null;
	        preloadFromFSDB(Collections.singleton(resource), metricKey, conditionMetricKey);
        }
    	return resource.getAttributeValue(metricKey, calcTime, condition);
    }

    /**
     * Gets aggregated value for given attribute on the current resource.
     *
     * @param attrKey Attribute key that matches the attributes.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given attribute.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(AttributeKey attrKey,
        	long calcTime, CMWhereClause condition) throws CMException {
    	return getAggregatedMetric(resourceKey, attrKey, calcTime, condition);
    }
    
    /**
     * Gets aggregated value for given attribute matched by a given <code>ResourceKey</code>.
     *
     * @param resKey <code>ResourceKey</code> that matches a resource.
     * @param attrKey Attribute key that matches the attributes.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given attribute.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(ResourceKey resKey, AttributeKey attrKey,
    	long calcTime, CMWhereClause condition) throws CMException {
    	PResource resource = getResource(resKey);
    	if (resource == null)
    		return new AggrMetric();

        if (calcTime == startTime) {
        	MetricKey conditionMetricKey = condition != null ? condition.metric : null;
	        preloadFromFSDB(Collections.singleton(resource), attrKey, conditionMetricKey);
        }
    	return resource.getAttributeValuesByAttrKind(new AggrMetric(), attrKey, calcTime, condition);
    }

    /**
     * Gets aggregated value from a specific metric of matched resources for the specified resource kind key (i.e. adapter kind, resource kind).
     *
     * @param resKindKey <code>ResourceKindKey</code> that matches some resources.
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param level Filter level.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given data point.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(ResourceKindKey resKindKey, MetricKey metricKey,
        	long calcTime, int level, CMWhereClause condition) throws CMException {
        AggrMetric aggrMetric = new AggrMetric();
    	// Related resources are found starting from the previewed resource, walking to the given
    	// depth, not from the kind key alone. If the previewed resource is not cached, the
    	// aggregate stays empty.
    	PResource resource = getResource(resourceKey);
    	if (resource != null) {
    		Collection<PResource> relatedResources = resource.getRelatedResources(resKindKey, level);
    		if (calcTime == startTime) {
    			MetricKey conditionMetricKey = condition != null ? condition.metric : null;
    			preloadFromFSDB(relatedResources, metricKey, conditionMetricKey);
    		}
        	for (PResource relatedResource : relatedResources) {
                // The metric variant adds each resource's single returned aggregate, unlike the
                // attribute variant, which passes the accumulator in.
                aggrMetric.add(relatedResource.getAttributeValue(metricKey, calcTime, condition));
        	}
    	}
        return aggrMetric;
    }
    
    /**
     * Gets aggregated value from a specific attribute of matched resources for the specified resource kind key (i.e. adapter kind, resource kind).
     *
     * @param resKindKey <code>ResourceKindKey</code> that matches some resources.
     * @param attrKey Attribute key that matches the first attribute by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param level Filter level.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A aggregated value for given data point.
     * @throws CMException if error occurs.
     */
    private AggrMetric getAggregatedMetric(ResourceKindKey resKindKey, AttributeKey attrKey,
        	long calcTime, int level, CMWhereClause condition) throws CMException {
        AggrMetric aggrMetric = new AggrMetric();
    	PResource resource = getResource(resourceKey);
    	if (resource != null) {
    		Collection<PResource> relatedResources = resource.getRelatedResources(resKindKey, level);
    		if (calcTime == startTime) {
    			MetricKey conditionMetricKey = condition != null ? condition.metric : null;
    			preloadFromFSDB(relatedResources, attrKey, conditionMetricKey);
    		}
        	for (PResource relatedResource : relatedResources) {
        		// Each related resource adds its matching attributes into the shared accumulator,
        		// so aggrMetric collects values across all of them.
        		relatedResource.getAttributeValuesByAttrKind(aggrMetric, attrKey, calcTime, condition);
        	}
    	}
    	return aggrMetric;
    }

    /**
     * Gets a combined array of values from either a specific metric or an attribute for the specified time.
     *
     * @param entry Entry to query.
     * @param calcTime Timestamp for this calculation.
     * @return A combined array of values for given metric or attribute.
     * @throws CMException if error occurs.
     */
    public PointArray getCombinedMetrics(CMEntry entry, long calcTime) throws CMException {
    	PointArray result = null;

    	// This uses the same dispatch as getAggregatedMetrics, and an unlisted entry type likewise
    	// leaves the result null.
    	switch (entry.type) {
    	case et_resource_metric:
    		result = getCombinedMetrics(entry.resKey, entry.metricKey, calcTime, entry.condition);
			break;
    	case et_resource_kind_metric:
			result = getCombinedMetrics(entry.resKindKey, entry.metricKey, calcTime, entry.depth, entry.condition);
			break;
    	case et_this_metric:
			result = getCombinedMetrics(entry.metricKey, calcTime, entry.condition);
    		break;
    	case et_resource_attribute:
    		result = getCombinedMetrics(entry.resKey, entry.attrKey, calcTime, entry.condition);
			break;
    	case et_resource_kind_attribute:
			result = getCombinedMetrics(entry.resKindKey, entry.attrKey, calcTime, entry.depth, entry.condition);
			break;
    	case et_this_attribute:
			result = getCombinedMetrics(entry.attrKey, calcTime, entry.condition);
    		break;
        }
    	assert(result != null);
    	return result;
    }
    
    /**
     * Gets combined array of values from a specific metric of the current resource.
     *
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values from a matched metric.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(MetricKey metricKey, long calcTime,
    	CMWhereClause condition) throws CMException {
    	return getCombinedMetrics(resourceKey, metricKey, calcTime, condition);
    }

    /**
     * Gets combined array of values from a specific metric of the resource matched by a given <code>ResourceKey</code> at the specified time.
     *
     * @param resKey <code>ResourceKey</code> that matches a resource.
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values from a matched metric.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(ResourceKey resKey, MetricKey metricKey,
    	long calcTime, CMWhereClause condition) throws CMException {
    	PResource resource = getResource(resKey);
    	if (resource == null)
    		return new PointArray();

        if (calcTime == startTime) {
        	MetricKey conditionMetricKey = condition != null ? condition.metric : null;
	        preloadFromFSDB(Collections.singleton(resource), metricKey, conditionMetricKey);
        }
    	return resource.getCombinedMetrics(new PointArray(), metricKey, calcTime, condition);
    }

    /**
     * Gets combined array of values from a specific attribute for the current resource at the specified time.
     *
     * @param attrKey Attribute key that matches the first attribute by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values from a matched attribute.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(AttributeKey attrKey, long calcTime,
        	CMWhereClause condition) throws CMException {
    	return getCombinedMetrics(resourceKey, attrKey, calcTime, condition);
    }
    
    /**
     * Gets combined array of values from a specific attribute matched by a given <code>ResourceKey</code> at the specified time.
     *
     * @param resKey <code>ResourceKey</code> that matches a resource.
     * @param attrKey Attribute key that matches the first attribute by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values from a matched attribute.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(ResourceKey resKey, AttributeKey attrKey,
    	long calcTime, CMWhereClause condition) throws CMException {
    	PResource resource = getResource(resKey);
    	if (resource == null)
    		return new PointArray();

        if (calcTime == startTime) {
        	MetricKey conditionMetricKey = condition != null ? condition.metric : null;
	        preloadFromFSDB(Collections.singleton(resource), attrKey, conditionMetricKey);
        }
    	return resource.getCombinedMetricsByAttrKind(new PointArray(), attrKey, calcTime, condition);
    }

    /**
     * Gets combined array of values from a specific metric of matched resources for the specified resource kind key (i.e. adapter kind, resource kind).
     *
     * @param resKindKey <code>ResourceKindKey</code> that matches some resources.
     * @param metricKey Metric key that matches the first metric by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param level Filter level.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values for given data point.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(ResourceKindKey resKindKey, MetricKey metricKey,
        	long calcTime, int level, CMWhereClause condition) throws CMException {
        PointArray arr = new PointArray();
    	// If the previewed resource is not in the local cache, an empty point array is returned.
    	PResource resource = getResource(resourceKey);
    	if (resource != null) {
    		Collection<PResource> relatedResources = resource.getRelatedResources(resKindKey, level);
    		if (calcTime == startTime) {
    			MetricKey conditionMetricKey = condition != null ? condition.metric : null;
    			preloadFromFSDB(relatedResources, metricKey, conditionMetricKey);
    		}
        	for (PResource relatedResource : relatedResources) {
        		// Points from all related resources are appended to the same array, so the result
        		// mixes points from several resources.
        		relatedResource.getCombinedMetrics(arr, metricKey, calcTime, condition);
        	}
    	}
        return arr;
    }

    /**
     * Gets combined array of values from a specific attribute of matched resources for the specified resource kind key (i.e. adapter kind, resource kind).
     *
     * @param resKindKey <code>ResourceKindKey</code> that matches some resources.
     * @param attrKey Attribute key that matches the first attribute by the specified filter.
     * @param calcTime Timestamp for this calculation.
     * @param level Filter level.
     * @param condition Where clause filtering the values, or <code>null</code>.
     * @return A combined array of values for given data point.
     * @throws CMException if error occurs.
     */
    private PointArray getCombinedMetrics(ResourceKindKey resKindKey, AttributeKey attrKey,
        	long calcTime, int level, CMWhereClause condition) throws CMException {
        PointArray arr = new PointArray();
    	PResource resource = getResource(resourceKey);
    	if (resource != null) {
    		Collection<PResource> relatedResources = resource.getRelatedResources(resKindKey, level);
    		if (calcTime == startTime) {
    			MetricKey conditionMetricKey = condition != null ? condition.metric : null;
    			preloadFromFSDB(relatedResources, attrKey, conditionMetricKey);
    		}
        	for (PResource relatedResource : relatedResources) {
        		relatedResource.getCombinedMetricsByAttrKind(arr, attrKey, calcTime, condition);
        	}
    	}
    	return arr;
    }

    /**
     * Preload metrics or properties from FSDB for a collection of related resources.
     *
     * @param relatedResources Resources that need to load from FSDB.
     * @param metricKey Specifies the metric needs to retrieve.
     * @param conditionMetricKey Specifies the metric used in "where" condition.
     * @throws CMException if error occurs.
     */
    private void preloadFromFSDB(Collection<PResource> relatedResources,
        MetricKey metricKey, MetricKey conditionMetricKey) throws CMException
    {
        // With no resources there is no FSDB request, and the previously preloaded map is left as
        // it was.
        if (relatedResources == null || relatedResources.isEmpty())
            return;

        // Build resource <--> metric mapping.
        Map<Integer, Set<Integer>> mapResIdToAttrId = new HashMap<Integer, Set<Integer>>(relatedResources.size());
        for (PResource relatedResource : relatedResources) {
            int resId = relatedResource.getResId();
            Set<Integer> attrIds = new HashSet<Integer>();
            // A resource without the metric still gets an entry, with an empty id set unless the
            // condition metric matches.
            PAttribute attribute = relatedResource.getAttribute(metricKey);
            if (attribute != null) {
                int attrId = attribute.getAttrId();
                attrIds.add(attrId);
            }
            // The where-clause metric is fetched in the same batch so the condition can be
            // evaluated without another FSDB call. The set removes the duplicate when it is the
            // same attribute.
            if (conditionMetricKey != null) {
                attribute = relatedResource.getAttribute(conditionMetricKey);
                if (attribute != null) {
                    int attrId = attribute.getAttrId();
                    attrIds.add(attrId);
                }
            }
            mapResIdToAttrId.put(resId, attrIds);
        }

        // Retrieve data points from FSDB.
        ResourceMetricDataRequest resourceMetricDataRequest = new ResourceMetricDataRequest(mapResIdToAttrId);
        ResourceMetricDataPoints resourceMetricDataPoints = fsdb.getResourceDataPoints(resourceMetricDataRequest);
        // This replaces the map from any earlier preload rather than merging into it. With several
        // entries in one expression, the map holds only the batch loaded most recently.
        preloadedDataPoints = resourceMetricDataPoints.getDataPoints();
    }

    /**
     * Preload metrics or properties from FSDB for a collection of related resources.
     *
     * @param relatedResources Resources that need to load from FSDB.
     * @param attrKey Attribute key that matches the attributes to retrieve.
     * @param conditionMetricKey Specifies the metric used in "where" condition.
     * @throws CMException if error occurs.
     */
    private void preloadFromFSDB(Collection<PResource> relatedResources,
        AttributeKey attrKey, MetricKey conditionMetricKey) throws CMException
    {
        // With no resources there is no FSDB request, and the previously preloaded map is left as
        // it was.
        if (relatedResources == null || relatedResources.isEmpty())
            return;

        // Build resource <--> metric mapping.
        Map<Integer, Set<Integer>> mapResIdToAttrId = new HashMap<Integer, Set<Integer>>(relatedResources.size());
        for (PResource relatedResource : relatedResources) {
            int resId = relatedResource.getResId();
            // The size of this set is read directly, so getAttributes must return a set, possibly
            // empty, and never null.
            Set<PAttribute> attributes = relatedResource.getAttributes(attrKey);
            Set<Integer> attrIds = new HashSet<Integer>(attributes.size());
            for (PAttribute attribute : attributes) {
                int attrId = attribute.getAttrId();
                attrIds.add(attrId);
            }
            if (conditionMetricKey != null) {
                PAttribute attribute = relatedResource.getAttribute(conditionMetricKey);
                if (attribute != null) {
                    int attrId = attribute.getAttrId();
                    attrIds.add(attrId);
                }
            }
            mapResIdToAttrId.put(resId, attrIds);
        }

        // Retrieve data points from FSDB.
        ResourceMetricDataRequest resourceMetricDataRequest = new ResourceMetricDataRequest(mapResIdToAttrId);
        ResourceMetricDataPoints resourceMetricDataPoints = fsdb.getResourceDataPoints(resourceMetricDataRequest);
        preloadedDataPoints = resourceMetricDataPoints.getDataPoints();
    }

    /**
     * Gets preloaded data points for the specified resource and attribute/metric attribute.
     *
     * @param resId Resource id.
     * @param attrId Metric attribute id.
     * @return Preloaded data points.
     */
    public DataPointList getPreloadedDataPoints(int resId, int attrId) {
    	DataPointList result = null;
    	// This returns null when nothing has been preloaded yet, or when this resource or
    	// attribute was not part of the last preload.
    	if (preloadedDataPoints != null) {
        	Map<Integer, DataPointList> resDataPointListMap = preloadedDataPoints.get(resId);
        	if (resDataPointListMap != null) {
        		result = resDataPointListMap.get(attrId);
        	}
    	}
    	return result;
    }
    
}
