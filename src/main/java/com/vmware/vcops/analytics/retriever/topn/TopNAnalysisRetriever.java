/*
 * Works out which resources a top-N request covers and hands them to a remote client that computes
 * the top-N analysis, keyed by internal id. Resources come from one of three sources: explicit
 * UUIDs, the descendants of a parent resource, or all cached resources of the given kinds. Each
 * source yields a map from internal id to ResourceKeyUuid. retrieve then asks the analytics client
 * for latest values when the request has no time bounds, and the fsdb client otherwise, and sorts
 * and trims the result to the requested limit. The static factory maps the request's calculation
 * method to a TopNCalculationMethod subclass, which TopNDataContainer uses to score each resource.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.MetricIdDAO;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.retriever.RetrieverBase;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceDataConversionUtil;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.fsdb.FsdbServerClient;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TopNAnalysisRetriever extends RetrieverBase {

    private static Logger logger = Logger.getLogger(TopNAnalysisRetriever.class);

    /**
     * Builds the scoring strategy for a request and throws IllegalArgumentException for a null
     * param. VALUE_RANGE_PERCENTAGE is rejected without a valueCondition because that strategy
     * calls valueCondition.isTrue on every value; the other two strategies never read it.
     */
    public static TopNCalculationMethod getTopNCalculationMethod(TopNAnalysisParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param cannot be null");
        }
        assert param.calcMethod != null;
        if (param.calcMethod == TopNAnalysisParam.CalculationMethod.VALUE_RANGE_PERCENTAGE && param.valueCondition == null) {
            throw new IllegalArgumentException("valueRange cannot be null for " + param.calcMethod + " calculation method.");
        }

        TopNCalculationMethod calculationMethod;
        // An enum constant with no case here ends in the default branch; with assertions enabled
        // it raises AssertionError before the IllegalArgumentException is reached.
        switch (param.calcMethod) {
        case VALUE_RANGE_PERCENTAGE:
            calculationMethod = new TopNCalculationByValueRangePercantage(param);
            break;
        case STANDART_DEVIATION:
            calculationMethod = new TopNCalculationByStandardDeviation(param);
            break;
        case DATA_AVG:
            calculationMethod = new TopNCalculationByDataAverage(param);
            break;
        default:
            assert false : "Not supported topn calculation method";
            throw new IllegalArgumentException("Not supported calculation method");
        }

        return calculationMethod;
    }

    /**
     * Read throughout a retrieval by both the resource lookup and the metric query, so every step
     * works from the same criteria.
     */
    private final TopNAnalysisParam param;

    public TopNAnalysisRetriever(TopNAnalysisParam param) {
        if (param == null) {
            throw new IllegalArgumentException("param cannot be null");
        }
        this.param = param;
    }

    @Override
    protected TopNAnalysisResult retrieve(Object... args) {
        return retrieve();
    }

    /**
     * A null or empty resource map short-circuits to an empty successful result without contacting
     * any client. In both branches the result's own tracer is nested under this call's tracer,
     * which is then ended and stored back on the result.
     */
    public TopNAnalysisResult retrieve() {
        PlatformTracer tracer = newTracer("retrieve");
        TopNAnalysisResult calcResult = null;
        Map<Integer, ResourceKeyUuid> resources = getResources(tracer);
        if (resources != null && !resources.isEmpty()) {
            calcResult = getTopNData(resources);            
        } else {
            //A valid empty result
            calcResult = new TopNAnalysisResult();
        }
        
        tracer.add(calcResult.getTracer());
        calcResult.setTracer(tracer.end());
        return calcResult;
    }

    /**
     * Uses the first criterion that is set, in this order: explicit UUIDs, then parent UUID, then
     * resource kinds. The returned map may be null or empty, and retrieve treats both the same
     * way.
     */
    private Map<Integer, ResourceKeyUuid> getResources(PlatformTracer parentTracer) {
        assert parentTracer != null;
        PlatformTracer thisTracer = newTracer("getResources");
        parentTracer.add(thisTracer);
        Map<Integer, ResourceKeyUuid> result;
        // Explicit UUIDs win even when a parent UUID or kind set is also present, so those other
        // criteria are ignored in that case.
        if (param.resourceSearchCriteria.resourceKeyUuids != null) {   
            result = ResourceKeyIdCacheUtil.getFullInternalIdToResourceKeyUuidMap(param.resourceSearchCriteria.resourceKeyUuids);
        } else if (param.resourceSearchCriteria.parentResourceUuid != null) { 
            result = getResources(param.resourceSearchCriteria.parentResourceUuid, param.resourceSearchCriteria.depth,
                    param.resourceSearchCriteria.isSelfIncluding, param.resourceSearchCriteria.resKndKeys);
        } else {
            assert param.resourceSearchCriteria.resKndKeys != null;
            result = getResources(param.resourceSearchCriteria.resKndKeys);
        }
        thisTracer.end();
        return result;
    }

    /**
     * Returns null in two cases: the home LDU id is unknown, or the global service returns
     * nothing. It also returns null when the service returns an empty set. The descendant query is
     * limited to the home LDU, and depth and isSelfIncluding are passed straight through.
     */
    static Map<Integer, ResourceKeyUuid> getResources(UUID resourceUuid, int depth, boolean isSelfIncluding,
            Set<ResourceKindKey> resKndKeys) {
        assert resourceUuid != null;
    	
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IGlobalResourceDataService globalCaching = dataServiceContainer.getGlobalResourceDataService();
    	LDUID homeLDUId = AnalyticsMain.analytics.getHomeLDUId();
    	if (homeLDUId == null) {
    		logger.error("homeLDUId is null.");
    		return null;
    	}
    	Set<LDUID> lduIds = Collections.singleton(homeLDUId);
        Set<String> childResourcesFetched = globalCaching.getParentChildResources(lduIds, resourceUuid, isSelfIncluding, true, depth,
                null, null);
        if (childResourcesFetched == null) {
            return null;
        }
        return getInternalIdToKeyUuids(childResourcesFetched, resKndKeys);
    }

    /**
     * Keeps only UUIDs for which the local cache has both a resource key and a document id; when
     * resKndKeys is non-null, it also keeps only those whose adapter/resource kind is in the set.
     * For example, three UUIDs where one has no document id and one is of an unlisted kind give a
     * one-entry map. If two UUIDs share an internal id, the later put replaces the earlier entry.
     */
    private static Map<Integer, ResourceKeyUuid> getInternalIdToKeyUuids(Set<String> resourceUuids,
            Set<ResourceKindKey> resKndKeys) {
        if (resourceUuids == null || resourceUuids.isEmpty()) {
            return null;
        }
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();   
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();

        Map<Integer, ResourceKeyUuid> result = new HashMap<Integer, ResourceKeyUuid>(resourceUuids.size());
        for (String resourceUuid : resourceUuids) {
            ResourceKey persResourceKey = localResourceDataCachingService.getResourceKeyByUUID(resourceUuid);
            XDBDocumentID docId = localResourceDataCachingService.getIdByUUID(resourceUuid);
            if (persResourceKey == null || docId == null) {
                //skip the resources if cached id is not available
                continue;
            }
            if (resKndKeys != null) {
                ResourceKindKey rkKey = new ResourceKindKey(persResourceKey.getAdapterKind(), persResourceKey.getResourceKind());
                if (!resKndKeys.contains(rkKey)) {
                    continue;
                }
            }
            com.galvarex.alive.common.adapter3.ResourceKey resourceKey = ResourceDataConversionUtil.convertToResourceKeyConf(persResourceKey);
            // A malformed UUID string throws IllegalArgumentException here; nothing in
            // getResources catches it, so it leaves retrieve.
            UUID uuid = UUID.fromString(resourceUuid);
            Integer internalId = docId.getInternalId();
            result.put(internalId, new ResourceKeyUuid(resourceKey, uuid));
        }
        return result;
    }

    /**
     * Takes every cached resource of the given kinds, using each document id for both the internal
     * id and the UUID. A null answer from the cache gives null, and an empty answer gives an empty
     * map.
     */
    static Map<Integer, ResourceKeyUuid> getResources(Set<ResourceKindKey> resKndKeys) {
        assert resKndKeys != null;
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        Map<XDBDocumentID, ResourceKey> idsByResourceKindKey = localResourceDataCachingService.getResourcesByKindKeys(resKndKeys); 
        if (idsByResourceKindKey == null) {
            return null;
        }
        Map<Integer, ResourceKeyUuid> result = new HashMap<Integer, ResourceKeyUuid>(idsByResourceKindKey.size());
        for (Map.Entry<XDBDocumentID, ResourceKey> entry: idsByResourceKindKey.entrySet()) {
            XDBDocumentID docId = entry.getKey();
            Integer internalId = docId.getInternalId();
            String uuidStr = docId.getUUID();
            UUID uuid = UUID.fromString(uuidStr);
            ResourceKey persResourceKey = entry.getValue();
            com.galvarex.alive.common.adapter3.ResourceKey resourceKey = ResourceDataConversionUtil.
                convertToResourceKeyConf(persResourceKey);
            result.put(internalId, new ResourceKeyUuid(resourceKey, uuid));
        }
        return result;
    }
    
    /**
     * Resolves the metric's attribute id and then queries one of two clients. In range mode, an
     * unknown attribute id gives an empty result without a query. In latest-value mode the id is
     * passed on even when it is null. Any exception from the id lookup or from either client is
     * turned into an error result that carries the message and this tracer.
     */
    private TopNAnalysisResult getTopNData(Map<Integer, ResourceKeyUuid> resources) {
        TopNAnalysisResult result = null;
        PlatformTracer tracer = newTracer("getMetricData");
        MetricIdDAO metricIdDao = new MetricIdDAO();
        try {
            Integer attrKeyId = metricIdDao.getMetricId(param.metricKey);
            // Latest-value mode needs both bounds to be null; if only one bound is set, the range
            // path through the fsdb client is used.
            boolean takeLastValue = param.startTime == null && param.endTime == null;
            if (takeLastValue) {
                AnalyticsClient analyticsClient = ControllerMain.controller.getInitParam().analyticsClient;
                result = analyticsClient.getTopNAnalysisOnLatestValue(resources, attrKeyId, param);
            } else {
                FsdbServerClient fsdbClient = AnalyticsMain.analytics.getInitParam().fsdbServerClient;
                if (attrKeyId != null) {
                    result = fsdbClient.getTopNAnalysis(resources, attrKeyId, param);
                } else {
                    result = new TopNAnalysisResult();
                }
            }
            // Applied to the result from either path, including the empty one, so the caller
            // always receives at most param.limit entries ordered by isAscending.
            result.sortAndReduce(param.isAscending, param.limit);
            tracer.add(result.getTracer());
            result.setTracer(tracer);
        } catch (Exception e) {
            String errMsg = "Failed get attribute id for metric " + param.metricKey.getMetricName() + ": "
                    + ExceptionUtils.getMessage(e);
            logger.error(errMsg, e);
            result = new TopNAnalysisResult(errMsg, tracer);
        }
        // The tracer was already stored on the result, so ending it here still closes the tracer
        // the caller receives.
        tracer.end();
        return result;
    }

}
