/*
 * Answers the controller's remote calls from the node's data services, looking each one up in
 * Spring per call, so an instance keeps no state between calls. Resource queries walk the local
 * resource cache and filter what it holds. DT queries join resource records with resource-kind
 * attributes and metric-key ids. Plugin ids and the numbers of metric strings come from named
 * regions through PersistenceService. Policy updates and LDU availability are passed on to the
 * analytics engine and to the running controller. Lookups of a collector, an FSDB resource or a
 * resource key that find nothing answer with a result carrying a message.
 */
package com.vmware.vcops.controller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.plugins.PluginLocalizedNames;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.retriever.ResourceKindAttributeRetriever;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.info.CollectorStateInfo;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.result.CollectorStateResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbResourceResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKeyUuidResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.controller.ControllerInterface;
import com.vmware.vcops.platform.common.controller.MetricIdReques;

/**
 * The controller's side of its remote API: answers from the inventory and the other data
 * services of the node.
 */
public class ControllerServer implements ControllerInterface {

    /** the DT plugins by key, with the ids the controller gave them */
    static final String DT_PLUGIN_REGION = "DT_PLUGIN_REGION";
    /** the strings of string metrics by the numbers the resource data service gave them */
    static final String STRING_TO_INTEGER_REGION = "STRING_TO_INTEGER_REGION";
    /**
     * getFsdbResourceId matches this resource kind with exact, case-sensitive equality before it
     * compares names.
     */
    static final String FSDB_RESOURCE_KIND = "vC-Ops-Fsdb";

    /**
     * A resource holding either state counts as collected; this set is what getDTEnabledResources
     * and getFilteredFSDBInactiveResources pass to hasState.
     */
    private static final Set<ResourceStateEnum> ACTIVE = EnumSet.of(ResourceStateEnum.RESOURCE_STATE_STARTING,
            ResourceStateEnum.RESOURCE_STATE_STARTED);

    /** The start parameters are not read: the answers come from the data services. */
    public ControllerServer(InitParam initParam) {
    }

    /**
     * The local caching service is the source of resource ids, states, parents and children in
     * this class.
     */
    private static IResourceDataCachingService cache() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    /**
     * The resource data service supplies full resource records, the collector of an adapter
     * instance, and the binding of metric ids to a resource.
     */
    private static IResourceDataService resources() {
        return SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
    }

    @Override
    public Resources getResources(ResourceSearchParam param) {
        IResourceDataCachingService cache = cache();
        // With no parents every cached resource is a candidate; otherwise the candidates are only
        // those found by walking down from the parents.
        Set<Integer> candidates = param.parentResources.isEmpty() ? cache.getAllResourceIds() : descendants(cache, param);
        Resources result = new Resources();
        for (Integer resourceId : candidates) {
            CachedResourceData resource = cache.fetchById(resourceId);
            // Every non-empty filter must match and an empty one lets all through; for states, a
            // single shared state is enough. Ids the cache no longer resolves are skipped.
            if (resource != null && (param.adapterKinds.isEmpty() || param.adapterKinds.contains(resource.getAdapterKind()))
                    && (param.resourceKinds.isEmpty() || param.resourceKinds.contains(resource.getResourceKind()))
                    && (param.resourceTypes.isEmpty() || param.resourceTypes.contains(resource.getResourceKindType()))
                    && (param.resourceStates.isEmpty() || !Collections.disjoint(param.resourceStates, resource.getStates()))) {
                // Only adapter instances are asked for their collector, whose internal id goes
                // into the entry; any other resource gets null there.
                CollectorInfo collector = resource.getResourceKindType() == ResourceKindType.ADAPTER_INSTANCE
                        ? resources().getCollectorinfoByAI(resource.getDocId(), null) : null;
                result.addResource(new Resources.Resource(ResourceKeyIdCacheUtil.getResKeyUuidFromLocalCache(resourceId), resourceId,
                        collector == null ? null : collector.getId().getInternalId()));
            }
        }
        return result;
    }

    /** The resources up to parentDepth levels (any depth for 0 or less) below the parents, and these with parentsIncluded. */
    private static Set<Integer> descendants(IResourceDataCachingService cache, ResourceSearchParam param) {
        Set<Integer> found = new HashSet<Integer>();
        Deque<XDBDocumentID> level = new ArrayDeque<XDBDocumentID>();
        for (UUID parent : param.parentResources) {
            // Parents unknown to the cache are dropped without notice, and if none resolve the
            // result is empty.
            XDBDocumentID id = cache.getIdByUUID(parent);
            if (id != null) {
                level.add(id);
                if (param.parentsIncluded) {
                    found.add(id.getInternalId());
                }
            }
        }
        // Breadth-first, one level per pass. Example: parentDepth 2 collects children and
        // grandchildren, while parentDepth 0 or below goes on until a level adds nothing new.
        for (int depth = 1; !level.isEmpty() && (param.parentDepth <= 0 || depth <= param.parentDepth); depth++) {
            Deque<XDBDocumentID> next = new ArrayDeque<XDBDocumentID>();
            for (XDBDocumentID id : level) {
                for (XDBDocumentID child : cache.getChildrenByUUID(id.getUUID())) {
                    // add returns false for an id already found, so a resource reached twice, or
                    // through a cycle, is expanded only once.
                    if (found.add(child.getInternalId())) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return found;
    }

    @Override
    public ResourceKindAttrInfos getResourceKindAttributes(ResourceKindAttributeParam param) {
        // Each empty filter is passed as null rather than as an empty collection; the last two
        // arguments are fixed.
        ResourceKindAttributeRetriever retriever = new ResourceKindAttributeRetriever(
                param.adapterKinds.isEmpty() ? null : param.adapterKinds, param.resourceKinds.isEmpty() ? null : param.resourceKinds,
                param.attrKeys.isEmpty() ? null : param.attrKeys, null, false);
        return retriever.retrieve();
    }

    /**
     * The metrics of the resources with dynamic thresholds: of a resource that is not off for DT,
     * its numeric metrics, each by metric id with the DT subtype its kind gives.
     */
    @Override
    public GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(Map<Integer, UUID> resourceIdToPolicyId) {
        IMetricKeyDataService metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        Map<Integer, Map<Long, DTMetricInfo>> result = new HashMap<Integer, Map<Long, DTMetricInfo>>();
        Map<ResourceKindKey, ResourceKindAttrInfos.ResourceKindAttrInfo> kinds = new HashMap<ResourceKindKey, ResourceKindAttrInfos.ResourceKindAttrInfo>();
        for (ResourceData resource : resources().getByInternalIds(resourceIdToPolicyId.keySet())) {
            // A null DT flag counts as enabled; only an explicit false skips the resource, as does
            // one without metric key ids.
            if (Boolean.FALSE.equals(resource.isDtEnabled()) || resource.getMetricKeyIds() == null) {
                continue;
            }
            ResourceKindKey kindKey = new ResourceKindKey(resource.getResourceKey().getAdapterKind(), resource.getResourceKey().getResourceKind());
            // Attribute infos are retrieved once per adapter kind and resource kind and reused for
            // later resources of that kind within this call; a null info is stored too, so it is
            // not retrieved again.
            if (!kinds.containsKey(kindKey)) {
                kinds.put(kindKey, new ResourceKindAttributeRetriever(kindKey.adapterKind, kindKey.resourceKind).retrieve()
                        .getRKAttributeInfo(kindKey));
            }
            ResourceKindAttrInfos.ResourceKindAttrInfo kind = kinds.get(kindKey);
            Map<Long, DTMetricInfo> metrics = new HashMap<Long, DTMetricInfo>();
            for (Map.Entry<Integer, MetricKey> metric : metricKeys.getMetricIdToKeyMap(resource.getMetricKeyIds()).entrySet()) {
                ResourceKindAttrInfos.ResourceKindAttribute attribute = kind == null ? null
                        : kind.getResourceKindAttribute(new com.vmware.vcops.platform.common.AttributeKey(metric.getValue()));
                // A metric with no known attribute is kept with a null subtype. One with a known
                // attribute is kept only when it is neither a property nor a string and its DT
                // flag is not explicitly false.
                if (attribute == null || (!attribute.isProperty && !attribute.isString() && !Boolean.FALSE.equals(attribute.dtEnabled))) {
                    DTSubtype subtype = attribute == null ? null : attribute.dtSubtype;
                    // The key is the metric id that CommonUtils derives from the resource's
                    // internal id and the metric key id.
                    metrics.put(CommonUtils.convertToMetricId(resource.getId().getInternalId(), metric.getKey()),
                            new DTMetricInfo(subtype, null));
                }
            }
            // Stored even when no metric passed, so each DT-enabled resource with metric ids
            // appears, possibly with an empty map; ids the data service does not return are
            // absent.
            result.put(resource.getId().getInternalId(), metrics);
        }
        return new GenericResult<Map<Integer, Map<Long, DTMetricInfo>>>(result);
    }

    /** The collector that runs the adapter instance. */
    @Override
    public CollectorStateResult getCollectorStateForAdapterInstance(UUID adapterInstanceUuid) {
        // An unknown adapter instance and one with no collector both give a result with a message
        // and a null value.
        XDBDocumentID ai = cache().getIdByUUID(adapterInstanceUuid);
        CollectorInfo collector = ai == null ? null : resources().getCollectorinfoByAI(ai, null);
        if (collector == null) {
            return new CollectorStateResult("No collector runs adapter instance " + adapterInstanceUuid, null);
        }
        // Only the collector's UUID is filled in; both numeric fields are fixed at 0.
        return new CollectorStateResult(new CollectorStateInfo(collector.getId().getUUID(), 0L, 0L));
    }

    /** The resources not off for DT; with monitored only those collected. */
    @Override
    public GenericResult<Set<Integer>> getDTEnabledResources(boolean monitored) {
        IResourceDataCachingService cache = cache();
        Set<Integer> result = new HashSet<Integer>();
        for (ResourceData resource : resources().fetchAll()) {
            Integer id = resource.getId().getInternalId();
            // Resources with an explicit false DT flag are left out; with monitored true, so are
            // those holding neither the starting nor the started state.
            if (!Boolean.FALSE.equals(resource.isDtEnabled()) && (!monitored || cache.hasState(id, ACTIVE, false))) {
                result.add(id);
            }
        }
        return new GenericResult<Set<Integer>>(result);
    }

    /** The id of the DT plugin with the key, given at its first registration. */
    @Override
    public GenericResult<Integer> getPluginID(String key, DTType type, DTSubtype subtype, PluginLocalizedNames localizedNames) {
        org.apache.geode.cache.Region<String, Integer> plugins = PersistenceService.getRegion(DT_PLUGIN_REGION);
        // Read first; on a miss a new id is allocated and offered with putIfAbsent. If another
        // caller stored the key in between, its id wins and the allocated one goes unused, so ids
        // can have gaps but a key keeps one id.
        Integer id = plugins.get(key);
        if (id == null) {
            Integer newId = PersistenceService.nextId(DT_PLUGIN_REGION);
            id = plugins.putIfAbsent(key, newId);
            if (id == null) {
                id = newId;
            }
        }
        return new GenericResult<Integer>(id);
    }

    /** The internal id of the FSDB resource of the process instance. */
    @Override
    public FsdbResourceResult getFsdbResourceId(String fsdbInstanceId) {
        IResourceDataCachingService cache = cache();
        // Scans every cached resource for the FSDB kind named after the instance, or one carrying
        // the node's generic FSDB name when the asked instance is this process's own; the first
        // match met in the scan is returned.
        String name = PlatformEnvironment.constructFsdbInstanceName(fsdbInstanceId);
        for (Integer resourceId : cache.getAllResourceIds()) {
            CachedResourceData resource = cache.fetchById(resourceId);
            if (resource != null && FSDB_RESOURCE_KIND.equals(resource.getResourceKind())
                    && (name.equals(resource.getResourceKey().getResourceName())
                            || PlatformEnvironment.getFsdbResourceName().equals(resource.getResourceKey().getResourceName())
                                    && PlatformEnvironment.getProcessInstanceId().equals(fsdbInstanceId))) {
                return new FsdbResourceResult(resourceId);
            }
        }
        return new FsdbResourceResult("No FSDB resource of instance " + fsdbInstanceId, null);
    }

    @Override
    public ResourceKeyUuidResult getResourceKeyUuidByInternalId(Integer resourceId) {
        // Answered from the local id cache alone; an id it does not hold gives a message result.
        ResourceKeyUuid resource = ResourceKeyIdCacheUtil.getResKeyUuidFromLocalCache(resourceId);
        return resource != null ? new ResourceKeyUuidResult(resource) : new ResourceKeyUuidResult("Unknown resource " + resourceId, null);
    }

    /** Of the resources that FSDB found inactive, those that are not collected either. */
    @Override
    public GenericResult<Collection<Integer>> getFilteredFSDBInactiveResources(int[] inactiveResourceIds) {
        IResourceDataCachingService cache = cache();
        List<Integer> result = new ArrayList<Integer>();
        for (int resourceId : inactiveResourceIds) {
            // Keeps the ids holding neither starting nor started state; the input order and any
            // duplicates carry over into the list.
            if (!cache.hasState(resourceId, ACTIVE, false)) {
                result.add(resourceId);
            }
        }
        return new GenericResult<Collection<Integer>>(result);
    }

    @Override
    public GenericResult<Map<Integer, String>> getMetricStringValues(int fromNumber) {
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (Map.Entry<String, Integer> entry : PersistenceService.<String, Integer>getRegion(STRING_TO_INTEGER_REGION).entrySet()) {
            // Scans the whole region and inverts it, keeping strings whose number is fromNumber or
            // higher. Example: entries a to 3 and b to 7 with fromNumber 5 give {7: b}.
            if (entry.getValue() >= fromNumber) {
                result.put(entry.getValue(), entry.getKey());
            }
        }
        return new GenericResult<Map<Integer, String>>(result);
    }

    @Override
    public GenericResult<String> getMetricStringValue(Integer number) {
        // Reuses the scan starting at the number itself and picks that entry out, so an unknown
        // number gives a null value.
        return new GenericResult<String>(getMetricStringValues(number).getValue().get(number));
    }

    /** Makes the policies recompute the problems of the alert definitions. */
    @Override
    public PlatformResult updatePoliciesProblemPackageData(Set<String> alertDefinitionIds) {
        // Each id is reported as UPDATED, so the policy cache treats every one as a changed
        // definition; an empty set reports an empty change map.
        Map<String, IGlobalPersistenceLisenter.ChangeType> updates = new HashMap<String, IGlobalPersistenceLisenter.ChangeType>();
        for (String id : alertDefinitionIds) {
            updates.put(id, IGlobalPersistenceLisenter.ChangeType.UPDATED);
        }
        AnalyticsEngine.getPolicyCache().reportDBUpdate(updates);
        return new PlatformResult();
    }

    @Override
    public PlatformResult areAllLdusAvailable() {
        // Delegates to the controller instance that ControllerMain holds in a static field.
        return ControllerMain.controller.areAllLdusAvailable();
    }

    /**
     * The ids of the metrics of the resources, made where they have none, and bound to the
     * resources. The flag of each key tells a property from a metric; both get ids.
     */
    @Override
    public MetricIdReques.MetricIdRequestResult processMetricIdRequest(MetricIdReques.MetricIdRequestParam param) {
        IMetricKeyDataService metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        IResourceDataCachingService cache = cache();
        Map<Integer, Map<MetricKey, Integer>> result = new HashMap<Integer, Map<MetricKey, Integer>>();
        for (Map.Entry<Integer, Map<MetricKey, Boolean>> resource : param.resIdToMetrics.entrySet()) {
            // Ids are fetched or created for all keys, properties and metrics alike, because the
            // Boolean flag is never read; the returned map is copied into a new HashMap.
            Map<MetricKey, Integer> ids = new HashMap<MetricKey, Integer>(metricKeys.getOrCreateMetricKeyIds(resource.getValue().keySet()));
            XDBDocumentID docId = cache.getIdByIntegerId(resource.getKey());
            // The ids are bound to the resource only when the cache knows its internal id and at
            // least one id exists; they are returned either way, even for an unknown resource.
            if (docId != null && !ids.isEmpty()) {
                resources().addMetricKeyIdsToResource(docId.getUUID(), new HashSet<Integer>(ids.values()));
            }
            result.put(resource.getKey(), ids);
        }
        return new MetricIdReques.MetricIdRequestResult(result);
    }
}
