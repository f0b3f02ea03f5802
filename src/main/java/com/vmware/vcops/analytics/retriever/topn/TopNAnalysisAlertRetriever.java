/*
 * Answers top-N queries over a resource set chosen by the param's search criteria: resources
 * ranked by violation value, by alarm duration for one metric or by root cause count, and symptoms
 * ranked by average affect size. Each public method starts a tracer and resolves resources through
 * getResources into a map from internal id to resource key and UUID. It then passes the ids to a
 * region or sharding client and turns the returned rows into a result whose max value comes from
 * one end of the list. A null or empty reply yields an empty result, not null. Symptom names are
 * localized through a loader built once from the adapter and resource kinds parsed from all
 * selected symptoms.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.ResourceViolationInfoRegion;
import com.vmware.statsplatform.persistence.ResourceViolationValue;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardingClient;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.vcops.analytics.retriever.RetrieverBase;
import com.vmware.vcops.analytics.utils.MetricLocalizedNameLoader;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParamForAlert;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisRootCauseMetricResult;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Alert and symptom related top-N analysis api.
 *
 */
public class TopNAnalysisAlertRetriever  extends RetrieverBase {

    protected static final Logger logger = Logger.getLogger(TopNAnalysisAlertRetriever.class);
    
    /**
     * The only input; the constructor rejects null, and every method reads its time range, limit
     * and search criteria from it.
     */
    private final TopNAnalysisParamForAlert param;
    
    public TopNAnalysisAlertRetriever(TopNAnalysisParamForAlert param){
        if(param==null){
            throw new IllegalArgumentException("param cannot be null");
        }
        this.param = param;
    }
    
    /**
     * Get the list of resource and its average resource violation value sorting asc or desc base on the param.
     * 
     * @return TopNAnalysisResult
     */
    public TopNAnalysisResult getTopNAnalysisResourceViolation() {
        PlatformTracer tracer = newTracer("getTopNAnalysisResourceViolation");

        TopNAnalysisResult result = null;
        Map<Integer, ResourceKeyUuid> resources = getResources(tracer);
        // A missing start or end counts as 0.
        long startTime = param.startTime==null?0L:param.startTime.longValue();
        long endTime = param.endTime==null?0L:param.endTime.longValue();
        // length of the time range in days, rounded up to 30, 60 or 90
        int interval =(int) ((endTime-startTime) / 86400000L);
        if (interval <= 30) {
            interval = 30;
        } else if (interval > 30 && interval <= 60) {
            interval = 60;
        } else {
            interval = 90;
        }
        // The region gets only internal ids, so formResult maps each returned id back to its key
        // and UUID.
        List<ResourceViolationValue> topNRes = ResourceViolationInfoRegion.getInstance().getTopN(interval,resources.keySet(),param.limit,param.isAscending);
        
        // handle result
        result = formResult(topNRes, resources, param.isAscending);


        // formResult returns null for an empty list; an empty result keeps the tracer handling
        // below the same in both cases.
        if (result == null) {
            result = new TopNAnalysisResult();
        }

        // The result's own tracer is nested under this call's tracer before the combined one is
        // stored on the result.
        tracer.add(result.getTracer());
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get the list of resource and its alarm duration for the metric key in the param's time range
     * @return TopNAnalysisResult
     */
    public TopNAnalysisResult getTopNAnalysisMetricAbnormalStates() {
        PlatformTracer tracer = newTracer("getTopNAnalysisMetricAbnormalStates");

        // Checked before any lookup; only this query needs a metric key.
        if(param.metricKey==null){
            throw new IllegalArgumentException("metric key in the param cannot be null");
        }
        
        TopNAnalysisResult result = null;
        Map<Integer, ResourceKeyUuid> resources = getResources(tracer);

        IAlarmDataService alarmShardingclient = AnalyticsMain.analytics.getAlarmShardingClient();
        
       	// Ranking and limit are applied by the alarm client; no local sorting follows.
       	List<ResourceAlarmDuration> durations = alarmShardingclient.getTopNResourceAlarmDuration(resources.keySet(), param.startTime, param.endTime, param.metricKey, param.limit);
    	result = formAlarmDurationResult(durations,resources);
    	if(result == null) {
    		result = new TopNAnalysisResult();
    	}
    	
        tracer.add(result.getTracer());
        result.setTracer(tracer.end());
        return result;
        
    }
    
    /**
     * The first row's duration becomes the max value, which is the largest only when rows arrive
     * in descending order. Ids absent from resources give a value with a null key.
     */
    private TopNAnalysisResult formAlarmDurationResult(List<ResourceAlarmDuration> durations,
			Map<Integer, ResourceKeyUuid> resources) {
		if (durations == null || durations.isEmpty()) {
			return null;
		}
		TopNAnalysisResult result = new TopNAnalysisResult();
		double maxValue = durations.get(0).getAlarmDuration();
		result.setMaxValue(maxValue);
		
		for (ResourceAlarmDuration duration : durations) {
			ResourceKeyUuid uuid = resources.get(duration.getResourceId());
			TopNAnalysisResult.AnalysisValue analysisValue = new TopNAnalysisResult.AnalysisValue(uuid, duration.getAlarmDuration());
			result.addValue(analysisValue);
		}
		return result;
	}

	/**
	 * The max value comes from the last row when param asks for ascending order and from the first
	 * otherwise. Example: ascending values 1.0, 2.5, 4.0 give a max of 4.0.
	 */
	private TopNAnalysisResult formResult(List<ResourceViolationValue> topNRes, Map<Integer, ResourceKeyUuid> resources, boolean isAscending) {
    	if(topNRes==null || topNRes.isEmpty()){
    		return null;
    	}
    	
    	TopNAnalysisResult result = new TopNAnalysisResult();
    	
    	double maxValue = 1.0;
    	
    	if(param.isAscending){
    	    maxValue = topNRes.get(topNRes.size()-1).getValue();
    	}else{
    	    maxValue = topNRes.get(0).getValue();
    	}
    	result.setMaxValue(maxValue);
    	
    	for (ResourceViolationValue res : topNRes) {
            ResourceKeyUuid uuid = resources.get(res.getResourceId());
        	TopNAnalysisResult.AnalysisValue analysisValue = new TopNAnalysisResult.AnalysisValue(uuid, res.getValue());
        	result.addValue(analysisValue);
        }
    	return result;
	}

	/**
	 * Picks the resource set from the criteria in priority order: explicit key UUIDs first, then a
	 * parent UUID with depth, self-inclusion flag and kinds, otherwise kinds alone. The lookup's
	 * tracer is nested under the caller's.
	 */
	private Map<Integer,ResourceKeyUuid> getResources(PlatformTracer parentTracer) {
        assert (parentTracer != null);
        PlatformTracer thisTracer = newTracer("getResources");
        parentTracer.add(thisTracer);
        Map<Integer, ResourceKeyUuid> result;

        if(param.resourceSearchCriteria.resourceKeyUuids != null) {
            result = ResourceKeyIdCacheUtil.getFullInternalIdToResourceKeyUuidMap(param.resourceSearchCriteria.resourceKeyUuids);
        }else if (param.resourceSearchCriteria.parentResourceUuid != null){
            result = TopNAnalysisRetriever.getResources(param.resourceSearchCriteria.parentResourceUuid, param.resourceSearchCriteria.depth, param.resourceSearchCriteria.isSelfIncluding, param.resourceSearchCriteria.resKndKeys);
        }else{
            assert(param.resourceSearchCriteria.resKndKeys != null);
            result = TopNAnalysisRetriever.getResources(param.resourceSearchCriteria.resKndKeys);
        }

        thisTracer.end();

        return result;
    }

    @Override
    protected PlatformResult retrieve(Object... args) {
        return null;
    }
    
    public TopNAnalysisRootCauseMetricResult getTopNRootCauseMetric() {
        PlatformTracer tracer = newTracer("getTopNRootCauseMetric");

        TopNAnalysisRootCauseMetricResult result = null;
        Map<Integer, ResourceKeyUuid> resources = getResources(tracer);
        
        RootCauseShardingClient rcShardingclient = AnalyticsMain.analytics.getRootCauseShardingClient();
        // The client returns a sum and a count per symptom; the average is computed here.
        Collection<SymptomAffectSize> affectSizes = rcShardingclient.getTopNRootCauseMetric(resources.keySet(),param.startTime,param.endTime,param.limit);
        List<SymptomAffectSizeAverage> avgAffectSizes = new ArrayList<SymptomAffectSizeAverage>();
        for(SymptomAffectSize as : affectSizes){
            // Rows with a zero count are dropped, which also keeps the division below from using
            // zero.
            if(as.getCount()==0){
                continue; // skip this
            }
            avgAffectSizes.add(new SymptomAffectSizeAverage(as.getSymptomId(), as.getSum()/as.getCount()));
        }
        // Sorting ascending and then reversing gives descending averages, with ties in reverse
        // symptom id order. Example: x=3.0, y=5.0, z=3.0 sort to x, z, y and reverse to y 5.0, z
        // 3.0, x 3.0.
        Collections.sort(avgAffectSizes);
        Collections.reverse(avgAffectSizes);
        
        // The limit is applied here after averaging. Example: a limit of 10 with 4 averages keeps
        // all 4, so subList never runs past the list.
        int n = param.limit;
        if(n>avgAffectSizes.size()){
            n = avgAffectSizes.size();
        }
        
        result = formRootCauseMetricResult(avgAffectSizes.subList(0, n));

        if (result == null) {
            result = new TopNAnalysisRootCauseMetricResult();
        }

        tracer.add(result.getTracer());
        result.setTracer(tracer.end());
        return result;
        
    }
    
    /**
     * Orders by average, then by symptom id for equal averages, so sorting gives the same order
     * every time; a null other compares as smaller.
     */
    private static class SymptomAffectSizeAverage implements Comparable<SymptomAffectSizeAverage>{
        final String symptomId;
        final double average;
        
        SymptomAffectSizeAverage(String symptomId, double avg){
            this.symptomId = symptomId;
            this.average = avg;
        }

        @Override
        public int compareTo(SymptomAffectSizeAverage other){
            if(other==null){
                return 1;
            }else{
                if(this.average==other.average){
                    return this.symptomId.compareTo(other.symptomId);
                }else if(this.average<other.average){
                    return -1;
                }else {
                    return 1;
                }
            }
        }
    }
    
    /**
     * The input is sorted descending, so the first average is the max. The loader is built once
     * for all symptoms before their names are resolved one by one.
     */
    private TopNAnalysisRootCauseMetricResult formRootCauseMetricResult(List<SymptomAffectSizeAverage> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        TopNAnalysisRootCauseMetricResult result = new TopNAnalysisRootCauseMetricResult();         
        double maxValue = list.get(0).average;
        result.setMaxValue(maxValue);
        ISymptomDataService symptomDataservice = AnalyticsMain.analytics.getDataServiceContainer().getSymptomDataService();
        MetricLocalizedNameLoader metricNameLoader = processSymptomIds(list,symptomDataservice); 
        for (SymptomAffectSizeAverage as : list) {
            String symptomMetricName = getLocalizedFullPathForSymptom(as.symptomId, symptomDataservice,metricNameLoader);
            TopNAnalysisRootCauseMetricResult.AnalysisValue analysisValue = 
                    new TopNAnalysisRootCauseMetricResult.AnalysisValue(symptomMetricName, as.average);
            result.addValue(analysisValue);
        }
        return result;
    }

    /**
     * Returns the symptom's metric as a localized full path, or null when the symptom, its
     * resource-kind attribute key, its two kinds or its metric cannot be found. The first two
     * parts of the key are adapter and resource kind; any remaining parts, rejoined, form the
     * metric path.
     */
    private String getLocalizedFullPathForSymptom(String symptomId,
            ISymptomDataService symptomDataservice, MetricLocalizedNameLoader metricNameLoader) {
        
        SymptomData symptomData = symptomDataservice.findSymptomById(symptomId);
        if(symptomData !=null){
            
            if(symptomData.getResourceKindAttributeKey()==null){
                return null;
            }
            String rkattrKey = symptomData.getResourceKindAttributeKey();

            // split takes a regex, so the pipe is escaped. Example:
            // "AK|RK|Stats|host_memory_swapping" gives ak "AK", rk "RK" and the metric path
            // "Stats|host_memory_swapping".
            String[] args = rkattrKey.split("\\|");
            if(args.length<2){
                // no adapter kind and resource kind
                return null;
            }
            String ak = args[0];
            String rk = args[1];
            MetricKey metricKey = null;
            if(args.length>2){ // e.g. Stats|host_memory_swapping
                String[] metricArr = Arrays.copyOfRange(args, 2, args.length);
                String metricKeyStr = StringUtils.join(metricArr, "|");
                metricKey = MetricKeyReferences.getMetricKey(metricKeyStr);
            }else{ // no metric path, look the metric key up by attribute id
                // With only two parts, the metric is found through the symptom's attribute id
                // instead.
                Integer attrId = symptomData.getAttributeKeyID();
                if(attrId==null){
                    return null;
                }
                IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
                Map<Integer, MetricKey> metricIdToStringMap
                = metricKeyDataService.getMetricIdToKeyMap(Collections.singletonList(attrId));
                // The int is autoboxed back to an Integer, so the lookup matches the map's key
                // type.
                metricKey = metricIdToStringMap.get(attrId.intValue());
            }

            ResourceKindKey resKndKey = new ResourceKindKey(ak, rk);
            // The loader was built from the kinds gathered by processSymptomIds, which parses the
            // key the same way, so this kind pair is among them.
            MetricKey symptomMetricName = metricNameLoader.getMetricLocalizedKey(resKndKey, metricKey);
            if(symptomMetricName != null){
                return symptomMetricName.toString();
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Gathers distinct adapter and resource kinds from each symptom in the list, skipping symptoms
     * with no data, no key or fewer than two key parts. It then builds a loader with no attribute
     * keys.
     */
    private MetricLocalizedNameLoader processSymptomIds(List<SymptomAffectSizeAverage> list,
            ISymptomDataService symptomDataservice) {
        Set<String> adapterKinds = new HashSet<String>();
        Set<String> resourceKinds = new HashSet<String>();

        for (SymptomAffectSizeAverage as : list) {
            SymptomData symptomData = symptomDataservice.findSymptomById(as.symptomId);
            if(symptomData !=null){
                if(symptomData.getResourceKindAttributeKey()==null){
                    continue;
                }
                String rkattrKey = symptomData.getResourceKindAttributeKey();

                String[] args = rkattrKey.split("\\|");
                if(args.length<2){
                    // no adapter kind and resource kind
                    continue;
                }
                String ak = args[0];
                String rk = args[1];
                if(ak!=null){
                    adapterKinds.add(ak);
                }
                if(rk!=null){
                    resourceKinds.add(rk);
                }
            }
        }
        MetricLocalizedNameLoader metricNameLoader =  new MetricLocalizedNameLoader(adapterKinds
                , resourceKinds, Collections.emptySet(), false);
        return metricNameLoader;       
    }

    public TopNAnalysisResult getTopNRootCauseResources() {
        PlatformTracer tracer = newTracer("getTopNRootCauseResources");
        TopNAnalysisResult result = null;
        Map<Integer, ResourceKeyUuid> resources = getResources(tracer);
        RootCauseShardingClient rcShardingclient = AnalyticsMain.analytics.getRootCauseShardingClient();
        List<ResourceRootCause> durations;
        durations = rcShardingclient.getTopNRootCauseResources(resources.keySet(),param.startTime, param.endTime, param.limit);
        result = formRootCauseResourcesResult(durations,resources);
        if(result == null) {
            result = new TopNAnalysisResult();
        }
        tracer.add(result.getTracer());
        result.setTracer(tracer.end());
        return result;
        
    }
    
    /**
     * Internal ids missing from the resource map are looked up in the local cache and added to the
     * caller's map. Ids still unresolved are logged and left out of the result.
     */
    private TopNAnalysisResult formRootCauseResourcesResult(List<ResourceRootCause> counts,
            Map<Integer, ResourceKeyUuid> resources) {
        if (counts == null || counts.isEmpty()) {
            return null;
        }
        TopNAnalysisResult result = new TopNAnalysisResult();
        double maxValue = counts.get(0).getRootCauseCount(); // the first count is taken as the max
        result.setMaxValue(maxValue);
        for (ResourceRootCause count : counts) {
            ResourceKeyUuid uuid = resources.get(count.getResourceId());
            if(uuid == null) {
                uuid = ResourceKeyIdCacheUtil.getResKeyUuidFromLocalCache(count.getResourceId());
                assert(uuid != null);
                if(uuid == null) {
                    logger.error("$$$ ResourceKeyUuid is null here for internal id:"+count.getResourceId());
                }else{
                    resources.put(count.getResourceId(), uuid);
                }
            }
            if(uuid != null) {
                TopNAnalysisResult.AnalysisValue analysisValue = new TopNAnalysisResult.AnalysisValue(uuid, count.getRootCauseCount());
                result.addValue(analysisValue);
            }

        }
        return result;
    }

}
