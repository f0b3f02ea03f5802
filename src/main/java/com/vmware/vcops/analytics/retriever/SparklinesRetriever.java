/*
 * Builds sparkline data (data points, plus active alarm info where present) for a set of resources
 * and the metric keys requested for each. The constructor only stores the internal-id-to-UUID map
 * and the param. retrieve checks both, then calls init, which finds each requested resource's
 * adapter and resource kind, merges all requested metric keys and prepares a localized metric name
 * loader. retrieve then maps metric keys to ids, fetches data per resource and metric through the
 * analytics metric retriever, and groups results by resource UUID. A failure on one metric becomes
 * an error message instead of aborting the whole retrieval.
 */
package com.vmware.vcops.analytics.retriever;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.utils.MetricLocalizedNameLoader;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.SparkLineParam;
import com.vmware.vcops.platform.api.model.common.result.SparkLineResult;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The fields filled by init are rebuilt each time retrieve runs, since retrieve calls init after
 * its null checks.
 */
public class SparklinesRetriever extends RetrieverBase {
    
    /**
     * Union of the metric keys requested across all resources, built by init so their ids can be
     * fetched in one lookup.
     */
    private Set<MetricKey> metricKeys;
    
    /**
     * Stores the arguments without checking them; a null map or param is reported later by
     * retrieve as an error message.
     */
    public SparklinesRetriever(
            Map<Integer,UUID> resourcesIdtoUuid, SparkLineParam param) {
        this.resourcesIdtoUuid = resourcesIdtoUuid;
        this.param = param;
    }

    /**
     * Resolves the resource kind of every UUID in param and collects adapter kinds, resource kinds
     * and attribute keys, so the name loader is built once for all resources. Does nothing when
     * param is null.
     */
    private void init(){
        if (param == null) {
            return;
        }
        
        DataServiceContainer dataServiceContainer = ControllerMain.controller
                .getDataServiceContainer();

        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        Set<String> adapterKinds = new TreeSet<String>();
        Set<String> resourceKinds = new TreeSet<String>();
        Set<AttributeKey> attributeKeys = new TreeSet<AttributeKey>();

        // Keyed by resource UUID so retrieve can find the kind it needs to localize each metric's
        // name.
        resUuidToResKndKey =  new HashMap<UUID, ResourceKindKey>(param.resourceUuidToMetricKey.size());
        metricKeys = new HashSet<>();
        // Iterates the UUIDs of param, not resourcesIdtoUuid, so a UUID present only in the id map
        // gets no kind entry.
        for(Map.Entry<UUID, Set<MetricKey>> entry : param.resourceUuidToMetricKey.entrySet()){
            UUID resUuid = entry.getKey();
            ResourceKey resourceKey = localResourceDataCachingService.getResourceCache().getResourceKeyFromResourceUUID(resUuid.toString(), false);
            adapterKinds.add(resourceKey.getAdapterKind());
            resourceKinds.add(resourceKey.getResourceKind());
            resUuidToResKndKey.put(resUuid, new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind()));
            Set<MetricKey> metricKeys = entry.getValue();
            this.metricKeys.addAll(metricKeys);
            for(MetricKey metricKey : metricKeys){
                // the metric key's attribute is first looked up in the reference dictionary
                MetricKey attributeMKObj = MetricKeyReferences.getMetricKey(metricKey.getAttribute());
                AttributeKey attributeKey = new AttributeKey(attributeMKObj);
                attributeKeys.add(attributeKey);
            }
        }

        // The loader covers every kind and attribute gathered above; retrieve later asks it for a
        // localized key per resource kind and metric.
        metricNameLoader = new MetricLocalizedNameLoader(adapterKinds
            , resourceKinds, attributeKeys, false);

    }
    
    
    /**
     * The actual implementation of retrieving Sparklines Data. This method will be used in case
     * you are not interested in passing arguments.
     * 
     * @return the SparkLineResult
     */
    public SparkLineResult retrieve() {
        PlatformTracer tracer = newTracer("retrieve");
        SparkLineResult result = new SparkLineResult();

        // Both inputs are checked before init, which reads param.
        if(resourcesIdtoUuid == null){
            result.addErrorMessage(LocalizedMsg._tr("resourcesIdtoUuid is null"));
            return result;
        }
        if (param == null) {
            result.addErrorMessage(LocalizedMsg._tr("param is null"));
            return result;
        }
        // Must run before the id lookup below, which reads metricKeys, and before the loop reads
        // resUuidToResKndKey.
        init();
        DataServiceContainer dataServiceContainer = ControllerMain.controller
                .getDataServiceContainer();
        IMetricKeyDataService metricKeyDataService = dataServiceContainer
                .getMetricKeyDataService();
        // One call maps the requested metric keys to numeric attribute ids; keys left out of the
        // map are skipped in the loop.
        Map<MetricKey, Integer> metricStringToIdMap = metricKeyDataService
                .getMetricKeyToIdMap(metricKeys);

        IResourceDataCachingService localCachingService = dataServiceContainer
                .getLocalResourceDataCachingService();
        
        for (Map.Entry<Integer, UUID> entry : resourcesIdtoUuid.entrySet()) {
            UUID resourceUuid = entry.getValue();
            Integer resInternalId = entry.getKey();
            ResourceKey resourceKey = localCachingService
                    .getResourceKeyByUUID(resourceUuid.toString());
            // Resources missing from the local cache are skipped without an error message.
            if(resourceKey != null) {
                // One holder per resource, labelled with its name, that gathers the sparkline of
                // every metric found for that resource.
                SparkLineResult.ResourceNameSparklineData sparkLineDataWithName = 
                        new SparkLineResult.ResourceNameSparklineData(resourceKey.getResourceName());
                Set<MetricKey> resMetricKeys = param.resourceUuidToMetricKey.get(resourceUuid);
                // A resource in the id map with no requested metrics produces no entry.
                if (resMetricKeys == null) {
                    continue;
                }
    
                for (MetricKey metricKey : resMetricKeys) {
                    try {
                        Integer attrKeyId = metricStringToIdMap.get(metricKey);
                        if(attrKeyId==null){
                            // ignore the ones not found
                            continue;
                        }
                            
                        SparkLineResult.SparkLineData sdpl = null;
                        // Combines the resource's internal id and the attribute id into the single
                        // id that the data retriever takes.
                        long metricId =  CommonUtils.convertToMetricId(resInternalId,
                                    attrKeyId);
                        MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
                        DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
                        DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
                        
                        // Fetches data for the param's time range, with DT handling set by
                        // param.dtEnabled; only the first list of the returned pair is used below.
                        Pair<DataPointList, DataPointList> dpl = metricDataRetriever.getMetricDataAndDT(
                            metricId, param.startTime,
                            param.endTime,
                            param.dtEnabled, dtWrapper, dtProperties,
                            null, false, 2.0, false,
                            DTType.dt, tracer);
                        
                        // A metric with no data gets no sparkline, even if it has an active alarm.
                        if(dpl != null && dpl.getfirst() != null){                        
                            //set alarm info - if any
                            sdpl = AnalyticsEngine.getAttributeActiveAlarmInfo(resInternalId, attrKeyId);
                            // When the attribute has alarm info, that object is reused and given
                            // the data points; otherwise a sparkline holding only the data points
                            // is built.
                            if (sdpl != null) {
                                    sdpl.setDataPointList(dpl.getfirst());
                            } else {
                                sdpl = new SparkLineResult.SparkLineData(null, null, null, dpl.getfirst());
                            }
                        }
                        if(sdpl != null){                     
                            ResourceKindKey resourceKindKey = resUuidToResKndKey.get(resourceUuid);
                            assert (resourceKindKey!=null);
                            MetricKey metricLocalizedKey = metricNameLoader.getMetricLocalizedKey(resourceKindKey, metricKey);
                            SparkLineResult.MetricKeyInfo mkInfo = new SparkLineResult.MetricKeyInfo(metricKey,metricLocalizedKey);
                            // put the data and add to result map
                            sparkLineDataWithName.map.put(mkInfo, sdpl);
                            
                            // Called for each metric found, each time with the same per-resource
                            // holder, which has just gained the new entry.
                            result.addSparkLine(resourceUuid, sparkLineDataWithName);
                            
                            // Marks the result partially succeeded whenever it is not already
                            // flagged as succeeded.
                            if(result.isSucceeded() == false) {
                                result.setSucceededPartially(true);
                            }
                        }


                    } catch (Exception e) {
                        // Catching per metric lets the remaining metrics and resources still be
                        // fetched; the message is recorded and, if sparklines already exist, the
                        // result is marked partial.
                        result.addErrorMessage(e.getMessage());
                        if(result.size()>0){
                            result.setSucceededPartially(true);
                        }
                    } 
                }
            }
        }
        // The tracer is attached and ended only on this path; the early error returns carry no
        // tracer.
        result.setTracer(tracer);
        tracer.end();
        return result;
    }

    /**
     * Retrieves Sparklines Data. The arguments are ignored; the resources and the
     * param given to the constructor are used.
     * 
     * @param args ignored
     * @return the SparkLineResult
     */
    @Override
    protected PlatformResult retrieve(Object... args) {
        // Ignores args and runs the same retrieval as retrieve().
        return retrieve();
    }
    
    private SparkLineParam param;
    private Map<Integer, UUID> resourcesIdtoUuid;
    /**
     * Built by init from the request's kinds and attributes; gives each sparkline its localized
     * metric name.
     */
    private MetricLocalizedNameLoader metricNameLoader;
    /**
     * Filled by init; maps each requested resource UUID to its adapter and resource kind.
     */
    private Map<UUID, ResourceKindKey> resUuidToResKndKey;
}
