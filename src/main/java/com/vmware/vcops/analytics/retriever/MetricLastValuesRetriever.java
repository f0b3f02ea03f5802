/*
 * Builds a MetricValuesResult holding the latest value of the requested metrics and properties for
 * a set of resources, read from the resource caches held locally by the analytics engine. retrieve
 * runs init first and then fillMetricValsResult. init fetches the local resource caches and asks
 * the controller for attribute metadata per resource kind. It expands requested attribute keys
 * into instance metric keys and sorts every requested key into an attribute cache or a
 * property-cache lookup, recording the result per resource in cacheToProcess. fillMetricValsResult
 * then turns each recorded cache into a MetricValue, drops stale attribute values and, when asked,
 * resolves string metrics in a second pass through StringMetricsWrapper. init fills the fields
 * param, cacheToProcess and metricNameLoader, and the later steps read them, so init must run
 * before any value is built.
 */
package com.vmware.vcops.analytics.retriever;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeCacheMap;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.analytics.utils.MetricLocalizedNameLoader;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult.MetricDetails;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult.MetricValue;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult.MetricValues;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos.ResourceKindAttrInfo;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos.ResourceKindAttribute;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.controller.ControllerClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Retrieves last metric values for specific resources.
 */
public class MetricLastValuesRetriever extends RetrieverBase {
    
    /**
     * Every debug message in this class is guarded by isDebugEnabled, so the string concatenation
     * and the missing-UUID set copy only happen when debug logging is on.
     */
    private final static Logger logger = Logger.getLogger(MetricLastValuesRetriever.class);
    
    /**
     * The request, assigned only in the constructor. Every step reads it: resourceUuids, attrKeys
     * and metricKeys select what to fetch, and fillLocalizedNames, fillStringValues,
     * retrieveDetails and outdatedCycleCount shape each value.
     */
    private MetricValuesParam param;
    
    /**
     * Resource caches to be processed, with the attribute and property caches found for each of them.
     */
    private final Map<ResourceCache, AttrPropCaches> cacheToProcess;
    
    /**
     * Created only by init, and only when fillLocalizedNames is set and at least one resource has
     * caches to process. Both getMetricValue overloads assert it is non-null under the same flag.
     * This holds because they run only for entries of cacheToProcess, and init returns before
     * creating the loader exactly when that map is empty.
     */
    private MetricLocalizedNameLoader metricNameLoader;
    
    /**
     * Rejects a null request and an empty selection up front, so retrieve never runs on nothing.
     * The map is sized by the number of requested UUIDs because init adds at most one entry per
     * resource.
     */
    public MetricLastValuesRetriever(MetricValuesParam param) {
        
        if (param == null) {
            throw new IllegalArgumentException("param cannot be null.");
        }
        
        if (param.isEmptySelection()) {
            throw new IllegalArgumentException("param represents empty selection.");
        }
        
        this.param = param;
        cacheToProcess = new HashMap<ResourceCache, AttrPropCaches>(param.resourceUuids.size());
    }

    /**
     * The variable arguments are ignored. The typed retrieve returns a MetricValuesResult, which
     * the compiler accepts here as a PlatformResult.
     */
    @Override
    protected PlatformResult retrieve(Object... args) {
        
        return retrieve();
    }
    
    /**
     * Builds a tracer tree: the root gets the init tracer and then the tracer of the result, and
     * the result's tracer is replaced by the root so the caller sees the whole tree. If init
     * records no resources, the returned result simply holds no metric values.
     */
    public MetricValuesResult retrieve() {
        
        PlatformTracer tracer = new PlatformTracer("MetricLastValuesRetriever.retrieve");

        PlatformTracer initTracer = new PlatformTracer("MetricLastValuesRetriever.init");
        tracer.add(initTracer);
        init(initTracer);
        initTracer.end();
        
        MetricValuesResult result = fillMetricValsResult();
        
        tracer.add(result.getTracer());
        result.setTracer(tracer);
        tracer.end();
        
        return result;
    }
    
    /**
     * Fills cacheToProcess and, if needed, metricNameLoader. Each early return leaves
     * cacheToProcess empty, which makes fillMetricValsResult return an empty result.
     */
    private void init(PlatformTracer parentTracer) {
        
        assert parentTracer != null;
        
        PlatformTracer initLocalTracer = new PlatformTracer("initLocalCollections");
        parentTracer.add(initLocalTracer);
        
        // Merges the requested attribute keys with an AttributeKey built from each requested
        // metric key. The TreeSet drops entries that compare equal, so AttributeKey must be
        // comparable. This set is used only for the metadata query.
        Set<AttributeKey> attributeKeys = new TreeSet<AttributeKey>();
        if (param.attrKeys != null) {
            attributeKeys.addAll(param.attrKeys);
        }
        
        if (param.metricKeys != null) {
            for (MetricKey mk : param.metricKeys) {
                AttributeKey ak = new AttributeKey(mk);
                attributeKeys.add(ak);
            }
        }
        initLocalTracer.end();
        
        PlatformTracer getResCachesTracer = new PlatformTracer("AnalyticsEngine.getLocalResourceCaches");
        parentTracer.add(getResCachesTracer);
        // Only requested UUIDs whose cache exists locally come back. Absent UUIDs are not an
        // error; they are only reported in debug mode below.
        Map<UUID, ResourceCache> localResourceCaches = AnalyticsEngine.getLocalResourceCaches(param.resourceUuids);
        getResCachesTracer.end();
        assert localResourceCaches != null;
        
        if (logger.isDebugEnabled() && !localResourceCaches.keySet().equals(param.resourceUuids)) {
            
            Set<UUID> missingResUuids = new HashSet<UUID>(param.resourceUuids);
            missingResUuids.removeAll(localResourceCaches.keySet());
            assert !missingResUuids.isEmpty();
            logger.debug("resources not found for UUIDs = " + missingResUuids);
        }
        
        // No local resources means there is no metadata to ask for and nothing to read.
        if (localResourceCaches.isEmpty()) {
            logger.debug("localResourceCaches is empty, nothing to process.");
            return;
        }
        
        // Metadata keyed by resource kind, and inside each kind by attribute full name. A null
        // result from getAttrKeyInfos means the controller returned no infos at all.
        Map<ResourceKindKey, Map<String, ResourceKindAttribute>> resourceKindAttrInfos = getAttrKeyInfos(localResourceCaches.values(), attributeKeys, parentTracer);
        if (resourceKindAttrInfos == null || resourceKindAttrInfos.isEmpty()) {
            logger.debug("resourceKindAttrInfos is null or empty, nothing to initialize.");
            return;
        }
        
        // Stays null when only metric keys were requested, which disables the attribute-expansion
        // loop for every resource.
        Map<AttributeKey, Set<MetricKey>> attributeMetricKeys = null;
        
        if (param.attrKeys != null && !param.attrKeys.isEmpty()) {
            
            PlatformTracer getAttributeMetricKeysTracer = new PlatformTracer("MetricLastValuesRetriever.getAttributeMetricKeys");
            parentTracer.add(getAttributeMetricKeysTracer);
            
            // One metric-key data service call per requested attribute key, made once for all
            // resources rather than once per resource.
            attributeMetricKeys = getAttributeMetricKeys(param.attrKeys);
            assert attributeMetricKeys != null && !attributeMetricKeys.isEmpty();
            
            getAttributeMetricKeysTracer.end();
        }
        
        PlatformTracer cacheCycleTracer = new PlatformTracer("iterateAndGetLastValues");
        parentTracer.add(cacheCycleTracer);
        
        // Each resource is classified against the metadata of its own kind. Keys whose attribute
        // is a property are collected for one property lookup, while the others are matched to
        // attribute caches by metric key.
        for (ResourceCache resourceCache: localResourceCaches.values()) {
            
            ResourceKindKey resourceKindKey = resourceCache.getResourceKindKey();
            assert resourceKindKey != null;
            
            // A resource whose kind has no metadata is skipped completely, even for metric keys
            // that were requested explicitly, because without metadata a key cannot be classified
            // as metric or property.
            Map<String, ResourceKindAttribute> attrFullKeyObjMap = resourceKindAttrInfos.get(resourceKindKey);
            if (attrFullKeyObjMap == null || attrFullKeyObjMap.isEmpty()) {
                
                if (logger.isDebugEnabled()) {
                    logger.debug("metadata not found for resource kind key = " + resourceKindKey + " skipping metric/property retrieval for resource uuid = " + resourceCache.getResourceUuid());
                }
                continue;
            }
            
            // Created lazily; null means no property key of that sort was seen. getPropertyCaches
            // is called with one of them possibly null when only the other kind produced property
            // keys.
            Set<AttributeKey> missingPropAttrKeys = null;
            Set<MetricKey> missingPropMetricKeys = null;
            AttrPropCaches attrPropCaches = new AttrPropCaches();
            
            AttributeCacheMap attributeCacheMap = resourceCache.getAttributeCacheMap();
            assert attributeCacheMap != null;
            
            if (attributeMetricKeys != null && !attributeMetricKeys.isEmpty()) {
                
                for (Entry<AttributeKey, Set<MetricKey>> attrMetricKeysEntry: attributeMetricKeys.entrySet()) {
                    
                    AttributeKey attributeKey = attrMetricKeysEntry.getKey();
                    // The metadata map is keyed by the attribute's full name, so both loops look
                    // keys up through getAttribute().
                    ResourceKindAttribute resourceKindAttribute = attrFullKeyObjMap.get(attributeKey.getAttribute());
                    if (resourceKindAttribute == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("metadata not found for resource kind key = " + resourceKindKey + ", attribute key = " + attributeKey);
                        }
                        continue;
                    }
                    
                    // Property keys are not looked up in the attribute cache map. They are
                    // gathered so that a single getPropertyCaches call after both loops resolves
                    // them all.
                    if (resourceKindAttribute.isProperty) {
                        
                        if (missingPropAttrKeys == null) {
                            missingPropAttrKeys = new HashSet<AttributeKey>();
                        }
                        missingPropAttrKeys.add(attributeKey);
                        continue;
                    }
                    
                    Set<MetricKey> metricKeys = attrMetricKeysEntry.getValue();
                    // getAttributeMetricKeys stores the data service answer as is, so the set can
                    // be null or empty when no instance metrics exist for the attribute.
                    if (metricKeys == null || metricKeys.isEmpty()) {
                        
                        // no metric keys known for this attribute, skip it
                        continue;
                    }
                    
                    // Each instance metric key of the attribute is looked up on its own. A key
                    // with no cache is skipped, so a resource may return only part of an
                    // attribute's instances.
                    for (MetricKey metricKey: metricKeys) {
                        
                        AttributeCache attributeCache = attributeCacheMap.get(metricKey);
                        if (attributeCache != null) {
                            
                            // AttrPropCaches is keyed by the cache's metric key, so a metric
                            // reached both through its attribute key and as an explicit metric key
                            // is stored once.
                            attrPropCaches.add(attributeCache);
                            
                        } else if (logger.isDebugEnabled()) {
                            
                            logger.debug("attribute cache not found for resource uuid = " + resourceCache.getResourceUuid() + ", metric key = " + metricKey);
                        }
                    }
                }
            }
            
            // Explicit metric keys get the same classification as attribute keys, using the
            // attribute part of each metric key to find the metadata.
            if (param.metricKeys != null && !param.metricKeys.isEmpty()) {
                
                for (MetricKey metricKey: param.metricKeys) {
                    
                    ResourceKindAttribute resourceKindAttribute = attrFullKeyObjMap.get(metricKey.getAttribute());
                    if (resourceKindAttribute == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("metadata not found for resource kind key = " + resourceKindKey + ", metric key = " + metricKey);
                        }
                        continue;
                    }
                    
                    if (resourceKindAttribute.isProperty) {
                        
                        if (missingPropMetricKeys == null) {
                            missingPropMetricKeys = new HashSet<MetricKey>();
                        }
                        missingPropMetricKeys.add(metricKey);
                        continue;
                    }
                    
                    AttributeCache attributeCache = attributeCacheMap.get(metricKey);
                    if (attributeCache != null) {
                        
                        attrPropCaches.add(attributeCache);
                        
                    } else if (logger.isDebugEnabled()) {
                        
                        logger.debug("attribute cache not found for resource uuid = " + resourceCache.getResourceUuid() + ", metric key = " + metricKey);
                    }
                }
            }
            
            // One property lookup per resource covers the property keys from both the attribute
            // and metric requests.
            if (missingPropAttrKeys != null || missingPropMetricKeys != null) {
                
                Map<MetricKey, PropertyCache> propertyCaches = resourceCache.getPropertyCaches(missingPropAttrKeys, missingPropMetricKeys);
                if (propertyCaches != null && !propertyCaches.isEmpty()) {
                    
                    attrPropCaches.addAllPropCaches(propertyCaches.values());
                    
                } else if (logger.isDebugEnabled()) {
                    
                    logger.debug("no property caches found for attribute keys = " + missingPropAttrKeys + ", metric keys = " + missingPropMetricKeys);
                }
            }
            
            // Resources that end with no cache are left out. Every entry in cacheToProcess is
            // therefore non-empty, which fillMetricValsResult asserts.
            if (attrPropCaches.isEmpty()) {
                
                if (logger.isDebugEnabled()) {
                    logger.debug("no any attribute or property cache found for resource uuid = " + resourceCache.getResourceUuid());
                }
                continue;
            }
            
            cacheToProcess.put(resourceCache, attrPropCaches);
        }
        
        cacheCycleTracer.end();
        
        // Returning here also skips building the name loader, since no value will be produced.
        if (cacheToProcess.isEmpty()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("counted " + cacheToProcess.size() + " resources to process.");
        }
        
        // The loader is built from the same metadata map that drove the classification above. The
        // getMetricValue overloads use it to look up a localized key for each metric key.
        if (param.fillLocalizedNames) {
            
            PlatformTracer localizedLoaderTracer = new PlatformTracer("MetricLocalizedNameLoader");
            parentTracer.add(localizedLoaderTracer);

            metricNameLoader = new MetricLocalizedNameLoader(resourceKindAttrInfos, false);
            
            localizedLoaderTracer.end();
        }
    }
    
    /**
     * Returns one entry per given attribute key, and the value may be null or empty when the data
     * service knows no instance metrics. Because every key is put, the result is never empty for a
     * non-empty input, which the caller asserts.
     */
    private static Map<AttributeKey, Set<MetricKey>> getAttributeMetricKeys(Set<AttributeKey> attributeKeys) {
        
        assert attributeKeys != null && !attributeKeys.isEmpty();
        
        Map<AttributeKey, Set<MetricKey>> attributeMetricKeys = new HashMap<AttributeKey, Set<MetricKey>>(attributeKeys.size());
        
        // The data service is reached through the global analytics instance rather than passed in.
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
        
        for (AttributeKey attrKey: attributeKeys) {
         
            Set<MetricKey> metricKeys = metricKeyDataService.getInstanceMetricsFromAttribute(attrKey);
            
            attributeMetricKeys.put(attrKey, metricKeys);
            
            if (logger.isDebugEnabled() && (metricKeys == null || metricKeys.isEmpty())) {
                logger.debug("metric keys not found for attribute key = " + attrKey);
            }
        }
        
        return attributeMetricKeys;
    }
    
    /**
     * Asks the controller once for the attribute metadata of all resource kinds among the caches,
     * limited to the given attribute keys when there are any. Returns null when the controller
     * gives no infos; otherwise returns one full-name map per returned resource kind. The caller
     * skips resources whose kind is absent.
     */
    private Map<ResourceKindKey, Map<String, ResourceKindAttribute>> getAttrKeyInfos(Collection<ResourceCache> resourceCaches, Set<AttributeKey> attributeKeys, PlatformTracer parentTracer) {
        
        assert resourceCaches != null;
        
        PlatformTracer getAttrKeyInfosTracer = new PlatformTracer("MetricLastValuesRetriever.getAttrKeyInfos");
        if (parentTracer != null) {
            parentTracer.add(getAttrKeyInfosTracer);
        }
        
        // This local variable shadows the field of the same name; the request field is neither
        // read nor changed in this method.
        ResourceKindAttributeParam param = new ResourceKindAttributeParam();
        
        for (ResourceCache resourceCache: resourceCaches) {
            
            ResourceKindKey resourceKindKey = resourceCache.getResourceKindKey();
            assert resourceKindKey != null;

            // The adapter kinds and resource kinds are added separately. Duplicates from several
            // resources of the same kind therefore depend on the collection types in
            // ResourceKindAttributeParam.
            param.adapterKinds.add(resourceKindKey.adapterKind);
            param.resourceKinds.add(resourceKindKey.resourceKind);
        }
        
        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            param.attrKeys.addAll(attributeKeys);
        }
        
        // MetricValue built here carries no unit, so units are not asked for.
        param.retrieveUnits = false;
        
        InitParam initParam = AnalyticsMain.analytics.getInitParam();
        ControllerClient controllerClient = initParam.controllerClient; 
        ResourceKindAttrInfos resourceKindAttributes = controllerClient.getResourceKindAttributes(param);
        getAttrKeyInfosTracer.add(resourceKindAttributes.getTracer());
        
        // A failure is only logged. Whatever infos came back are still used, so partial metadata
        // still lets matching resources be processed.
        if (resourceKindAttributes.anyFailure()) {
            
            logger.error("controllerClient.getResourceKindAttributes failed: " + resourceKindAttributes.getErrorMessage());
        }
        
        Map<ResourceKindKey, ResourceKindAttrInfo> resourceKindAttrInfos = resourceKindAttributes.getResourceKindAttrInfos();
        if (resourceKindAttrInfos == null || resourceKindAttrInfos.isEmpty()) {
            return null;
        }
        
        // Each kind's info is turned into a map from attribute full name to attribute metadata,
        // which is the lookup form init needs.
        Map<ResourceKindKey, Map<String, ResourceKindAttribute>> result = new HashMap<ResourceKindKey, Map<String,ResourceKindAttribute>>(resourceKindAttrInfos.size());
        for (Entry<ResourceKindKey, ResourceKindAttrInfo> entry: resourceKindAttrInfos.entrySet()) {
            Map<String, ResourceKindAttribute> fullNameKindAttributeMap = ResourceKindAttrInfos.getFullNameKindAttributeMap(entry.getValue());
            result.put(entry.getKey(), fullNameKindAttributeMap);
        }
        
        getAttrKeyInfosTracer.end();
        return result;
    }
    
    /**
     * Builds one MetricValues per resource in cacheToProcess: attribute caches first, then
     * property caches. When string values are requested, it resolves them in a single pass over
     * all resources at the end.
     */
    private MetricValuesResult fillMetricValsResult() {
        
        PlatformTracer tracer = new PlatformTracer("MetricLastValuesRetriever.fillMetricValsResult");
        
        MetricValuesResult result = new MetricValuesResult();
        result.setTracer(tracer);
        
        StringMetricsWrapper strMetricWrapper = null;
        if (param.fillStringValues) {
            // The wrapper exists only when string values are requested. getMetricValue treats a
            // null wrapper as the signal not to collect string metrics.
            strMetricWrapper = new StringMetricsWrapper();
        }
        
        for (Entry<ResourceCache, AttrPropCaches> entry: cacheToProcess.entrySet()) {
            
            ResourceCache resourceCache = entry.getKey();
            UUID resourceUuid = resourceCache.getResourceUuid();
            ResourceKindKey resourceKindKey = resourceCache.getResourceKindKey();
            AttrPropCaches attrPropCaches = entry.getValue();
            assert !attrPropCaches.isEmpty();
            
            MetricValues metricValues = new MetricValues();
            assert metricValues.metricValues != null;
            
            for (AttributeCache attributeCache: attrPropCaches.attrCaches.values()) {
                
                MetricValue metricValue = getMetricValue(resourceUuid, resourceKindKey, attributeCache, strMetricWrapper);
                // A null value marks a stale attribute value. It is left out instead of being
                // returned empty.
                if (metricValue != null) {
                
                    metricValues.metricValues.put(metricValue.metricKey, metricValue);
                }
            }
            for (PropertyCache propertyCache: attrPropCaches.propCaches.values()) {
                
                MetricValue metricValue = getMetricValue(resourceKindKey, propertyCache);
                // The property overload always builds a value, so unlike attribute caches no
                // property cache is dropped.
                assert metricValue != null;
                
                metricValues.metricValues.put(metricValue.metricKey, metricValue);
            }
            
            // A resource whose attribute values were all stale and which has no properties is left
            // out of the result entirely.
            if (!metricValues.metricValues.isEmpty()) {
                
                result.addMetricValues(resourceUuid, metricValues);
            }
        }
        
        // String resolution waits until every resource is processed, so each distinct numeric
        // value is converted only once across all resources.
        if (param.fillStringValues) {
            
            fillStringValues(result, strMetricWrapper, tracer);
        }
        
        tracer.end();
        
        return result;
    }
    
    /**
     * Converts each distinct collected numeric value to its string once, then writes the string
     * into every recorded MetricValue. For example, three resources whose string metric holds 7.0
     * cause one getStringValue call and three updates. The assertions hold because a resource
     * enters the wrapper only when its non-null MetricValue was added to the result.
     */
    private void fillStringValues(MetricValuesResult result, StringMetricsWrapper strMetricWrapper, PlatformTracer parentTracer) {
        
        assert result != null;
        assert strMetricWrapper != null;
        assert parentTracer != null;
        
        if (strMetricWrapper.strMetricNumericValues.isEmpty()) {
            return;
        }
        
        PlatformTracer tracer = new PlatformTracer("MetricLastValuesRetriever.fillStringValues");
        parentTracer.add(tracer);
        
        Map<Double, String> numericToStrValues = new HashMap<Double, String>(strMetricWrapper.strMetricNumericValues.size());
        for (Double numericValue: strMetricWrapper.strMetricNumericValues) {
            
            String stringValue = AnalyticsEngine.getStringValue(numericValue);
            numericToStrValues.put(numericValue, stringValue);
        }
        
        Map<UUID, MetricValues> resultMetricValues = result.getMetricValues();
        assert resultMetricValues != null && !resultMetricValues.isEmpty();
        
        for (Entry<UUID, Set<MetricKey>> oneResourceStrMetrics: strMetricWrapper.resourceStrMetrics.entrySet()) {
            
            UUID resourceUuid = oneResourceStrMetrics.getKey();
            assert resourceUuid != null;
            
            Set<MetricKey> strMetricKeys = oneResourceStrMetrics.getValue();
            assert strMetricKeys != null && !strMetricKeys.isEmpty();
            
            MetricValues resMetricValues =  resultMetricValues.get(resourceUuid);
            assert resMetricValues != null;
            assert resMetricValues.metricValues != null && !resMetricValues.metricValues.isEmpty();
            
            for (MetricKey strMetricKey: strMetricKeys) {
                
                MetricValue metricValue = resMetricValues.metricValues.get(strMetricKey);
                assert metricValue != null;
                assert metricValue.value != null;   // this is valid, as this string value has numeric value!
                // The lookup uses the boxed Double value, and HashMap compares Double keys with
                // Double.equals. This matches because both the map key and metricValue.value come
                // from the same fresh value.
                metricValue.stringValue = numericToStrValues.get(metricValue.value);
                
                // An unresolved string leaves stringValue null; the numeric value is still
                // returned.
                if (metricValue.stringValue == null) {
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("string value is null for resource uuid = " + resourceUuid + ", metric key = " + strMetricKey + ", numeric value = " + metricValue.value); 
                    }
                }
            }
        }
        
        tracer.end();
    }
        
    /**
     * Builds the value of one attribute cache, or returns null when data arrived but is older than
     * outdatedCycleCount allows. A cache that never received data still yields a MetricValue with
     * a null value and its last timestamp. As a side effect, it registers string metrics with a
     * value in strMetricWrapper.
     */
    private MetricValue getMetricValue(UUID resourceUuid, ResourceKindKey resourceKindKey, AttributeCache attributeCache, StringMetricsWrapper strMetricWrapper) {
        
        MetricKey metricKey = attributeCache.getMetricKey();
        MetricKey instancedLocalizedKey = null;
        if (param.fillLocalizedNames) {
            
            assert metricNameLoader != null;
            instancedLocalizedKey = metricNameLoader.getMetricLocalizedKey(resourceKindKey, metricKey);
            assert instancedLocalizedKey != null;
        }
        
        Double value = attributeCache.getFreshValue(param.outdatedCycleCount);
        
        // Also if value is  null, pass timestamp.
        long timestamp = attributeCache.getLastTimestamp();
        
        // Two null cases are told apart here. If isDataReceived is true and value is null, the
        // result is null and the metric is dropped. If isDataReceived is false and value is null,
        // the code falls through and builds a MetricValue with a null value.
        if (attributeCache.isDataReceived() && value == null) {
            
            // Data was received but the value is not fresh, no need to return it.
            return null;
        }
        
        // Only string caches that have a value are registered, which keeps the wrapper's non-null
        // assertion true.
        if (strMetricWrapper != null && attributeCache.isString() && value != null) {
            strMetricWrapper.addStringMetric(resourceUuid, metricKey, value);
        }
        
        MetricDetails metricDetails = null;
        if (param.retrieveDetails) {
            
            metricDetails = getMetricDetails(attributeCache);
        }
        
        BadgeState state = null;
        // Only badge caches carry a badge state; for any other cache the state passed on is null.
        if (attributeCache instanceof BadgeAttributeCache) {
            
            state = ((BadgeAttributeCache)attributeCache).getBadgeState();
        }
        
        // The string value is left null for fillStringValues to set later. The false flag here
        // contrasts with the true flag passed for property values.
        MetricValue metricValue = new MetricValue(metricKey, instancedLocalizedKey, timestamp, value, null, false, state, metricDetails);
        return metricValue;
    }

    /**
     * Gathers the dynamic-threshold bounds valid at the cache's last timestamp and the class,
     * subclass and KPI flag of the cache's alarm. Any part that is absent stays null.
     */
    private MetricDetails getMetricDetails(AttributeCache attributeCache) {
        
        Double dtMin = null;
        Double dtMax = null;
        DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
        if (dtObject != null) {
            
            Threshold t = dtObject.getValidThreshold(attributeCache.getLastTimestamp());
            if (t != null) {
                dtMin = t.getMinThreshold();
                dtMax = t.getMaxThreshold();
            }
        }
        
        // The HT alarm takes priority over the DT alarm.
        ValueEvent event = attributeCache.getHtAlarm();
        if (event == null) {
            
            event = attributeCache.getDtAlarm();
        }
        
        Integer eventClass = null;
        Integer eventSubclass = null;
        Boolean isKpi = null;
        if (event != null) {
            
            eventClass = event.getEventClass();
            eventSubclass = event.getEventSubclass();
            isKpi = event.isKeyPerformanceIndicator();
        }
        
        return new MetricDetails(dtMin, dtMax, eventClass, eventSubclass, isKpi);
    }
    
    /**
     * Property values get no freshness check, badge state or details. The numeric and string last
     * values are both passed on, and the flag is true, unlike the attribute overload.
     */
    private MetricValue getMetricValue(ResourceKindKey resourceKindKey, PropertyCache propertyCache) {
        
        MetricKey metricKey = propertyCache.getMetricKey();
        MetricKey instancedLocalizedKey = null;
        if (param.fillLocalizedNames) {
            
            assert metricNameLoader != null;
            instancedLocalizedKey = metricNameLoader.getMetricLocalizedKey(resourceKindKey, metricKey);
            assert instancedLocalizedKey != null;
        }
        
        Double value = propertyCache.getLastValue();
        long timestamp = propertyCache.getLastTimestamp();
        
        // to be used for string properties
        String stringValue = propertyCache.getLastStrValue();
        
        MetricValue metricValue = new MetricValue(metricKey, instancedLocalizedKey, timestamp, value, stringValue, true, null, null);
        return metricValue;
    }
    
    /**
     * Per-resource holder of the attribute and property caches to read. Both maps are keyed by
     * metric key, so adding a cache with a key already present replaces the earlier one.
     */
    private static class AttrPropCaches {
        
        final Map<MetricKey, AttributeCache> attrCaches = new HashMap<MetricKey, AttributeCache>();
        final Map<MetricKey, PropertyCache> propCaches = new HashMap<MetricKey, PropertyCache>();
        
        public void add(AttributeCache attrCache) {
            
            assert attrCache != null;
            attrCaches.put(attrCache.getMetricKey(), attrCache);
        }
        
        /**
         * A null collection is accepted and adds nothing, so callers need not check the result of
         * getPropertyCaches.
         */
        public void addAllPropCaches(Collection<PropertyCache> propCaches) {
            
            if (propCaches != null) {
                
                for (PropertyCache propCache: propCaches) {
                    
                    this.propCaches.put(propCache.getMetricKey(), propCache);
                }
            }
        }
        
        /**
         * True only when both maps are empty; init uses this to decide whether to record the
         * resource at all.
         */
        boolean isEmpty() {
            
            return attrCaches.isEmpty() && propCaches.isEmpty();
        }
    }
    
    /**
     * This class implements string values functionality:
     * - collects numeric values of strings
     * - collects MetricKeys of strings per resource
     */
    private static class StringMetricsWrapper {
        
        /**
         * Keys are resource UUIDs with at least one string metric that has a value, so every set
         * stored here is non-empty.
         */
        final Map<UUID, Set<MetricKey>> resourceStrMetrics = new HashMap<UUID, Set<MetricKey>>();
        /**
         * Shared across resources, so a numeric value seen on many resources is stored once and
         * converted once.
         */
        final Set<Double> strMetricNumericValues = new HashSet<Double>();
        
        /**
         * Called only from getMetricValue, with the value already known to be non-null. The
         * per-resource key set is created the first time a resource registers a string metric.
         */
        public void addStringMetric(UUID resourceUuid, MetricKey metricKey, Double numericValue) {
            
            assert resourceUuid != null;
            assert metricKey != null;
            assert numericValue != null;                // Absent string values were filtered before

            Set<MetricKey> metricKeys = resourceStrMetrics.get(resourceUuid);
            if (metricKeys == null) {
                
                metricKeys = new HashSet<MetricKey>();
                resourceStrMetrics.put(resourceUuid, metricKeys);
            }
            
            metricKeys.add(metricKey);
            
            strMetricNumericValues.add(numericValue);
        }
    }
}
