/*
 * Builds pipe-separated container keys and capacity metric names, parses capacity metric keys back
 * into container, sub container and metric type, and reads capacity definitions per resource kind.
 * Definitions come through a retriever and an analytics handle that the Spring-managed instance
 * copies into static fields in init, so every static method that reads a definition or resolves a
 * metric key needs that hook to have run first. On top of these sit several groups of logic.
 * Policy lookups go from the effective policy id to the cached policy, falling back to hard-coded
 * defaults. What-if projection models walk containers and their provider or consumer kinds. Other
 * parts compute badge applicability by kind and by policy, per-instance capacity definitions
 * picked by highest workload, custom profile metric names, and a per-kind cache of metric keys to
 * collect.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.SystemAttributeNamesCache;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.galvarex.alive.common.adapter3.describe.NameDescribe;
import com.galvarex.alive.common.util.CapacityModelType;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.GeneratedMetricConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.faults.metadata.FaultMetadata;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.analytics.policy.IPolicyService;
import com.vmware.vcops.analytics.policy.PolicyUtils;
import com.vmware.vcops.controller.retriever.GenericContainersRetriever;
import com.vmware.vcops.controller.retriever.ResourceKindRetriever;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityMetricsDefinitionData;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityMetricsToCollect;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityModelData;
import com.vmware.vcops.platform.api.model.capacitymodel.ResourceContainerData;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.ApplicableSubBadgesParam;
import com.vmware.vcops.platform.api.model.common.param.CapacityDefinitionPerInstanceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindSearchParam;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionPerInstanceResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityMetricKeyInfo;
import com.vmware.vcops.platform.api.model.common.result.ProjectCapacityModelResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceContainerCapacityMetricKeyResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceKinds;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingSettings;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.StressedSettings;
import com.vmware.vcops.platform.api.model.policy.UsableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadSettings;
import com.vmware.vcops.platform.api.model.profile.CapacityCustomProfileResult;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.CustomProfileResult;
import com.vmware.vcops.platform.api.model.profile.ICustomProfileService;
import com.vmware.vcops.platform.api.model.profile.ProfileMetricValueData;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.metric.MetricKeyUtil;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generate qualified metric names and retrieve information from the capacity
 * definition
 */
@Component
public final class GenericContainerUtils {

    /**
     * Static copy of the injected retriever, assigned in init. getCapacityDefinition and every
     * method built on it read only this field, so it stays null, and those calls fail, until the
     * bean has been initialised.
     */
    private static GenericContainersRetriever staticGenericContainersRetriever = null;
    /**
     * Filled by Spring or through the setter. It is only read by init, which copies it to the
     * static field, so replacing it after init does not change what the static methods see.
     */
    @Autowired
    private GenericContainersRetriever genericContainersRetriever;

    /**
     * Static copy of analytics read by getMetricKey to reach the controller client. getMetricKeys
     * and the other methods go through AnalyticsMain.analytics instead.
     */
    private static AnalyticsMain staticAnalytics = null;
    /**
     * Not injected: it only gets a value through setAnalytics. init copies whatever it holds at
     * that moment, so setAnalytics must run before init for staticAnalytics to be non-null.
     */
    private AnalyticsMain analytics;

    /**
     * Maps the policy element types that can switch a sub badge on to that badge. Its key set is
     * the list of element types requested from the policy service per policy, and
     * convertApplicablePolicyElementsToBadges translates the enabled types back through it; types
     * absent here give no badge.
     */
    private final static Map<PolicyElementType, Badge> policyToSubBadgeMap = new HashMap<>();

    static {
        //Add policies that can be mapped to a sub badge
        policyToSubBadgeMap.put(PolicyElementType.CAPACITY_TIME_REMAINING, Badge.CAPACITY_REMAINING);
        policyToSubBadgeMap.put(PolicyElementType.WORKLOAD, Badge.WORKLOAD);
        policyToSubBadgeMap.put(PolicyElementType.RECLAIMABLE_CAPACITY, Badge.WASTE);
        policyToSubBadgeMap.put(PolicyElementType.STRESSED, Badge.STRESS);
        policyToSubBadgeMap.put(PolicyElementType.DENSITY, Badge.DENSITY);
    }

    /**
     * Per target kind, maps a container key enabled in a workload policy to the container key to
     * enable on that target. Source keys missing from the inner map are dropped by
     * transformWorkloadResourceContainerKey, and only cluster, host and datastore kinds have an
     * inner map.
     */
    private final static Map<ResourceKindKey, Map<String, String>> resourceContainerTransformMap =
            new HashMap<ResourceKindKey, Map<String, String>>();

    static {
        // Populate pairs of workload object -> container -> sub container relationship,
        // target object -> optional workload containers, optional workload sub containers
        Map<String, String> clusterResourceContainerMap = new HashMap<String, String>();
        // Keys have the form container or container|sub, so both sides of this pair are
        // "cpu|demand". For the cluster kind every entry maps a key to itself.
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("cpu", "demand"),
                getQualifiedResourceContainerKey("cpu", "demand"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("mem", "demand"),
                getQualifiedResourceContainerKey("mem", "demand"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("mem", "consumed"),
                getQualifiedResourceContainerKey("mem", "consumed"));
        // A null sub key gives the bare container key "datastore", with no trailing separator.
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", null),
                getQualifiedResourceContainerKey("datastore", null));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "oio"),
                getQualifiedResourceContainerKey("datastore", "oio"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_read"),
                getQualifiedResourceContainerKey("datastore", "number_read"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_write"),
                getQualifiedResourceContainerKey("datastore", "number_write"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "read"),
                getQualifiedResourceContainerKey("datastore", "read"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "write"),
                getQualifiedResourceContainerKey("datastore", "write"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("net", null),
                getQualifiedResourceContainerKey("net", null));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("net", "transmitted"),
                getQualifiedResourceContainerKey("net", "transmitted"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("net", "received"),
                getQualifiedResourceContainerKey("net", "received"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("net", "usage"),
                getQualifiedResourceContainerKey("net", "usage"));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("vsphere-limit", null),
                getQualifiedResourceContainerKey("vsphere-limit", null));
        clusterResourceContainerMap.put(getQualifiedResourceContainerKey("diskspace", "demand"),
                getQualifiedResourceContainerKey("diskspace", "demand"));
        resourceContainerTransformMap.put(new ResourceKindKey("VMWARE", "ClusterComputeResource"),
                clusterResourceContainerMap);

        // Same identity entries as the cluster map, repeated for the host kind.
        Map<String, String> hostResourceContainerMap = new HashMap<String, String>();
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("cpu", "demand"),
                getQualifiedResourceContainerKey("cpu", "demand"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("mem", "demand"),
                getQualifiedResourceContainerKey("mem", "demand"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("mem", "consumed"),
                getQualifiedResourceContainerKey("mem", "consumed"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", null),
                getQualifiedResourceContainerKey("datastore", null));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "oio"),
                getQualifiedResourceContainerKey("datastore", "oio"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_read"),
                getQualifiedResourceContainerKey("datastore", "number_read"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_write"),
                getQualifiedResourceContainerKey("datastore", "number_write"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "read"),
                getQualifiedResourceContainerKey("datastore", "read"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "write"),
                getQualifiedResourceContainerKey("datastore", "write"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("net", null),
                getQualifiedResourceContainerKey("net", null));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("net", "transmitted"),
                getQualifiedResourceContainerKey("net", "transmitted"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("net", "received"),
                getQualifiedResourceContainerKey("net", "received"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("net", "usage"),
                getQualifiedResourceContainerKey("net", "usage"));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("vsphere-limit", null),
                getQualifiedResourceContainerKey("vsphere-limit", null));
        hostResourceContainerMap.put(getQualifiedResourceContainerKey("diskspace", "demand"),
                getQualifiedResourceContainerKey("diskspace", "demand"));
        resourceContainerTransformMap.put(new ResourceKindKey("VMWARE", "HostSystem"),
                hostResourceContainerMap);

        // Datastores carry only the datastore containers plus the disk space entry, so cpu, memory
        // and network settings have no effect on a datastore target.
        Map<String, String> datastoreResourceContainerMap = new HashMap<String, String>();
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", null),
                getQualifiedResourceContainerKey("datastore", null));
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "oio"),
                getQualifiedResourceContainerKey("datastore", "oio"));
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_read"),
                getQualifiedResourceContainerKey("datastore", "number_read"));
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "number_write"),
                getQualifiedResourceContainerKey("datastore", "number_write"));
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "read"),
                getQualifiedResourceContainerKey("datastore", "read"));
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("datastore", "write"),
                getQualifiedResourceContainerKey("datastore", "write"));
        // The only entry that is not an identity: enabling "diskspace|demand" in the policy turns
        // on "diskspace|total" for a datastore target.
        datastoreResourceContainerMap.put(getQualifiedResourceContainerKey("diskspace", "demand"),
                getQualifiedResourceContainerKey("diskspace", "total"));
        resourceContainerTransformMap.put(new ResourceKindKey("VMWARE", "Datastore"),
                datastoreResourceContainerMap);
    }

    /**
     * Disk space container that transformWorkloadResourceContainerKey adds to every supported
     * target. It is "diskspace|demand" for clusters and hosts and "diskspace|total" for
     * datastores, matching the datastore transform entry.
     */
    private final static Map<ResourceKindKey, String> diskspaceDemandResourceContainerKeyMap =
            new HashMap<ResourceKindKey, String>();

    static {
        diskspaceDemandResourceContainerKeyMap.put(new ResourceKindKey("VMWARE", "ClusterComputeResource"),
                getQualifiedResourceContainerKey("diskspace", "demand"));
        diskspaceDemandResourceContainerKeyMap.put(new ResourceKindKey("VMWARE", "HostSystem"),
                getQualifiedResourceContainerKey("diskspace", "demand"));
        diskspaceDemandResourceContainerKeyMap.put(new ResourceKindKey("VMWARE", "Datastore"),
                getQualifiedResourceContainerKey("diskspace", "total"));
    }

    private static Logger logger = Logger.getLogger(GenericContainerUtils.class);
    //Store CapacityMetricsToCollect per resource kind key
    public static ConcurrentHashMap<ResourceKindKey, CapacityMetricsToCollect> capMetricToCollect =
            new ConcurrentHashMap<ResourceKindKey, CapacityMetricsToCollect>();

    /**
     * Instances come from the Spring component scan. Callers use the static methods, which reach
     * collaborators through the fields copied in init.
     */
    private GenericContainerUtils() {
        // Empty constructor to prevent instantiation
    }

    /**
     * Runs once after injection and publishes the instance's collaborators to the static fields.
     * analytics is copied only if setAnalytics was called before this point; otherwise
     * staticAnalytics stays null and getMetricKey cannot reach the controller.
     */
    @PostConstruct
    public void init() {
        // Every static definition lookup goes through this assignment, so it must happen before
        // any capacity method is used.
        staticGenericContainersRetriever = genericContainersRetriever;
        staticAnalytics = analytics;
    }

    /**
     * Alternative to field injection. It only affects static callers when it is called before
     * init, since init is what copies the value across.
     */
    public void setGenericContainersRetriever(
            GenericContainersRetriever genericContainersRetriever) {
        this.genericContainersRetriever = genericContainersRetriever;
    }

    public void setAnalytics(AnalyticsMain analytics) {
        this.analytics = analytics;
    }

    /**
     * Translates the enabled containers of a workload policy on a datacenter-level placement
     * source into the container keys to enable on a placement target. It returns null with a
     * warning unless the source is Datacenter or CustomDatacenter and the target is
     * ClusterComputeResource, HostSystem or Datastore, all of the adapter kind checked here.
     * Example: source {"cpu|demand"=true, "net"=false} for a HostSystem target gives
     * {"cpu|demand", "diskspace|demand"}. For a Datastore target, "cpu|demand" has no mapping, so
     * the result is {"diskspace|total"}.
     */
    public static Set<String> transformWorkloadResourceContainerKey(ResourceKindKey sourceResourceKindKey,
        ResourceKindKey targetResourceKindKey, WorkloadSettings workloadSettings) {
        if (!("VMWARE".equals(sourceResourceKindKey.adapterKind) &&
                "Datacenter".equals(sourceResourceKindKey.resourceKind)) &&
            !("VMWARE".equals(sourceResourceKindKey.adapterKind) &&
                "CustomDatacenter".equals(sourceResourceKindKey.resourceKind))) {
            logger.warn("Not supported placement container object type:" + sourceResourceKindKey);
            return null;
        }

        if (!("VMWARE".equals(targetResourceKindKey.adapterKind) &&
                "ClusterComputeResource".equals(targetResourceKindKey.resourceKind)) &&
            !("VMWARE".equals(targetResourceKindKey.adapterKind) &&
                "HostSystem".equals(targetResourceKindKey.resourceKind)) &&
            !("VMWARE".equals(targetResourceKindKey.adapterKind) &&
                "Datastore".equals(targetResourceKindKey.resourceKind))) {
            logger.warn("Not supported placement target object type:" + targetResourceKindKey);
            return null;
        }

        // Flattens the policy's container settings into a key to enabled-flag map. The lookup
        // below only hits when these keys are the same container|sub strings the transform maps
        // were built with.
        Map<String, Boolean> sourceResourceContainerMap = PolicyUtils.buildResourceContainerEnableMap(
            workloadSettings.getResourceContainerSettingList());

        // The kind checks above guarantee that an inner map exists for the target, so this lookup
        // is non-null for every kind that reaches it.
        Map<String, String> tranformMap = resourceContainerTransformMap.get(targetResourceKindKey);
        Set<String> targetEnabledResourceContainerSet = new HashSet<String>();

        // Only enabled entries that have a mapping for the target survive. Disabled entries and
        // unknown keys are skipped without logging, and a HashSet collapses two sources that map
        // to the same target key.
        for (Map.Entry<String, Boolean> sourceResourceContainer : sourceResourceContainerMap.entrySet()) {
            if (sourceResourceContainer.getValue()) {
                String transformedResourceContainerKey = tranformMap.get(sourceResourceContainer.getKey());
                if (transformedResourceContainerKey != null) {
                    targetEnabledResourceContainerSet.add(transformedResourceContainerKey);
                }
            }
        }
        // Disk space demand is always included for the target
        targetEnabledResourceContainerSet.add(diskspaceDemandResourceContainerKeyMap.get(targetResourceKindKey));

        // The set always holds at least the disk space key, even when the policy enables nothing.
        return targetEnabledResourceContainerSet;
    }

    /**
     * The purpose of this method is to consolidate the creation of unique
     * metric key qualifiers used in populating the capacity model cache
     */
    public static String getQualifiedMetricName(String key, String subKey,
            String leafMetricName) {
        // Example: ("cpu", "demand", "capacity") gives "cpu|demand|capacity", and ("net", null,
        // null) gives "net". ("mem", "", "x") gives "mem|x", because an empty sub key is dropped
        // just like a null one. A null key throws from the helper.
        StringBuffer attrKeyBuffer = getStringBufferForQualifiedResourceContainerKey(key, subKey);
        if (leafMetricName != null) {
            attrKeyBuffer.append("|").append(leafMetricName);
        }
        return attrKeyBuffer.toString();
    }

    /**
     * Same string as getQualifiedMetricName without a leaf. The static transform maps and the
     * what-if container filters are built with it, so all of these lookups depend on its exact
     * output.
     */
    public static String getQualifiedResourceContainerKey(String key, String subKey) {
        return getStringBufferForQualifiedResourceContainerKey(key, subKey).toString();
    }

    /**
     * Returns the buffer rather than a string so that getQualifiedMetricName can append the leaf
     * without building a second string.
     */
    private static StringBuffer getStringBufferForQualifiedResourceContainerKey(String key, String subKey) {
        // A null key is rejected with an unchecked exception, so every caller must supply at least
        // a container key.
        if (key == null) {
            throw new RuntimeException("Cannot create a qualified metric name with a null key");
        }
        StringBuffer attrKeyBuffer = new StringBuffer(key);
        // Is this an Analytics limitation, that all metric names must be
        // qualified with a sub container?
        if (subKey != null && !subKey.isEmpty()) {
            attrKeyBuffer.append("|").append(subKey);
        }
        return attrKeyBuffer;
    }

    /**
     * Creates/parses a metric key based on metadata rules. NOTE: The metric
     * key type (eg. "stat|demand") and the provided metric type must not
     * conflict.
     */
    public static String getDefinedMetricAlias(String metricDefKey, boolean forRollup) {
        if (metricDefKey == null) {
            throw new RuntimeException("Cannot retrieve a capacity defined metric key for null type");
        }
        // Parsing throws when the key does not have two or three nodes, or when its last node is
        // not a CapacityMetricDefEnum constant name, so no partial alias is ever produced.
        MetricAliasHelper helper = getCapacityMetricDefType(metricDefKey);
        // The result replaces the last node with the enum's metric name, or with its rollup name
        // when forRollup is set. For example, three nodes mem|consumed|T give "mem|consumed|"
        // followed by T's metricName or rollupMetricName.
        String metricName = forRollup ? helper.type.rollupMetricName : helper.type.metricName;
        String result = getQualifiedMetricName(helper.containerKey, helper.subContainerKey, metricName);
        return result;
    }

    /**
     * Parsed form of a capacity metric key. The metric type comes from the last node and the
     * container from the first node. For three-node keys the middle node is the sub container; for
     * two-node keys it is null.
     */
    private static class MetricAliasHelper {

        CapacityMetricDefEnum type;
        String containerKey;
        String subContainerKey;
    }

    /**
     * Parses the key with MetricKeyReferences and splits its nodes. A two-node key c|T gives
     * container c, no sub container and type T; a three-node key c|s|T adds sub container s. Any
     * other node count throws, and so does a key that does not parse.
     */
    private static MetricAliasHelper getCapacityMetricDefType(String metricDefKey) {
        CapacityMetricDefEnum type = null;
        MetricKey metricKey = MetricKeyReferences.getMetricKey(metricDefKey);
        String containerKey = null;
        String subContainerKey = null;
        if (metricKey != null) {
            MetricKey.NodeList nodes = metricKey.getNodes();
            int size = nodes.size();
            if (size == 2 || size == 3) {
                containerKey = nodes.get(0).name;
                subContainerKey = null;
                String metricType = nodes.get(size - 1).name;
                if (size == 3) {
                    subContainerKey = nodes.get(1).name;
                }
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant,
                // so the leaf must match a constant name exactly, including case.
                type = CapacityMetricDefEnum.valueOf(metricType);
                if (type == null) {
                    throw new RuntimeException("Cannot retrieve a capacity defined metric key for unexpected metric type "
                            + metricType);
                }
            } else {
                throw new RuntimeException("Cannot retrieve a capacity defined metric key for metric key of unexpected size "
                        + metricKey);
            }
            MetricAliasHelper result = new MetricAliasHelper();
            result.type = type;
            result.containerKey = containerKey;
            result.subContainerKey = subContainerKey;
            return result;
        }
        throw new RuntimeException("Cannot retrieve a capacity defined metric key for"
                + "metric key " + metricDefKey);
    }

    /**
     * Creates/parses a metric key based on metadata rules, for data retrieval
     */
    public static String getMetricKeysForDataRetrieval(ResourceKindKey kindKey,
            String metricDefKey, boolean forRollup) {
        if (metricDefKey == null) {
            throw new RuntimeException("Cannot retrieve a data retrieval metric key for null type");
        }

        String demandAlias = null;
        // The parsed helper drives both branches. Its container and sub container locate the
        // resource container, and its type decides whether the demand path applies.
        MetricAliasHelper helper = getCapacityMetricDefType(metricDefKey);
        // The definition is only used to tell whether the kind has consumers anywhere, through
        // isContainer.
        CapacityModelData cd = getCapacityDefinition(kindKey);
        // Check for getting the demand for the leaf node for non containers
        if (CapacityMetricDefEnum.DEMAND.equals(helper.type) && !isContainer(cd)) {
            // For demand on a kind with no consumers, the value is read from the container's own
            // demand alias in the capacity definition data. forRollup plays no part on this path.
            ResourceContainer resContainer = AnalyticsMain.analytics.getCapacityDefinitionData().getResourceContainer(kindKey,
                    helper.containerKey, helper.subContainerKey);
            demandAlias = resContainer.getMetricsDefinition().getDemand();
            // With no alias configured, the computed demand key is used instead. For example,
            // container "cpu" with sub container "demand" gives "cpu|demand|computed_demand".
            if (demandAlias == null) {
                demandAlias = getComputedDemandKey(helper.containerKey, helper.subContainerKey);
            }
            return demandAlias;
        }
        // Every other case, including demand on container kinds, uses the plain defined alias.
        return getDefinedMetricAlias(metricDefKey, forRollup);
    }

    /**
     * Creates/parses a metric key based on metadata rules, excluding the leaf
     * key.
     */
    public static String getNonLeafKey(String metricDefKey) {
        if (metricDefKey == null) {
            throw new RuntimeException("Cannot retrieve a capacity defined metric key for null type");
        }
        // Drops the metric type: "cpu|demand|T" becomes "cpu|demand" and "net|T" becomes "net".
        // Unlike getCapacityMetricDefType, the last node is not checked against the enum here, so
        // any leaf name is accepted.
        MetricKey metricKey = MetricKeyReferences.getMetricKey(metricDefKey);
        if (metricKey != null) {
            MetricKey.NodeList nodes = metricKey.getNodes();
            int size = nodes.size();
            String containerKey = null;
            String subContainerKey = null;
            if (size == 2 || size == 3) {
                containerKey = nodes.get(0).name;
                if (size == 3) {
                    subContainerKey = nodes.get(1).name;
                }
            } else {
                throw new RuntimeException("Cannot retrieve a capacity defined metric key for metric key of unexpected size "
                        + metricKey);
            }
            String result = getQualifiedMetricName(containerKey, subContainerKey, null);
            return result;
        }
        throw new RuntimeException("Cannot retrieve a capacity defined metric key for"
                + "metric key " + metricDefKey);
    }

    /**
     * Creates/parses a metric key based on metadata rules, using today's metric
     * type, but for the new container being considered in the profile.
     */
    public static String getContainerMetricAlias(String metricDefKey,
            String containerMetricKeyWithoutLeaf) {
        if (metricDefKey == null) {
            throw new RuntimeException("Cannot retrieve a capacity defined metric key for null type");
        }
        // The metric type comes from the last node of metricDefKey, while container and sub
        // container come from the second argument.
        MetricKey metricKey = MetricKeyReferences.getMetricKey(metricDefKey);
        if (metricKey == null) {
            throw new RuntimeException("Cannot retrieve a capacity defined metric key for"
                    + "metric key " + metricDefKey);
        }
        MetricKey newContainerKey = MetricKeyReferences.getMetricKey(containerMetricKeyWithoutLeaf);
        if (newContainerKey == null) {
            throw new RuntimeException("Cannot parse a capacity defined container key for"
                    + "container key " + containerMetricKeyWithoutLeaf);
        }
        MetricKey.NodeList metricKeyNodes = metricKey.getNodes();
        String metricType = metricKeyNodes.get(metricKeyNodes.size() - 1).name;
        // The node count of metricDefKey is not checked; only its last node matters, and it must
        // name an enum constant.
        CapacityMetricDefEnum type = CapacityMetricDefEnum.valueOf(metricType);
        if (type == null) {
            throw new RuntimeException("Cannot retrieve a capacity defined metric key for unexpected metric type "
                    + metricType);
        }
        MetricKey.NodeList newContainerKeyNodes = newContainerKey.getNodes();
        String containerKey = null;
        String subContainerKey = null;
        int size = newContainerKeyNodes.size();
        // The container key must have one or two nodes, since it carries no leaf. Example:
        // metricDefKey "cpu|demand|T" with container key "mem|consumed" gives "mem|consumed|" plus
        // T's metricName, which moves the current metric type onto the profile's new container.
        if (size == 1 || size == 2) {
            containerKey = newContainerKeyNodes.get(0).name;
            if (size == 2) {
                subContainerKey = newContainerKeyNodes.get(1).name;
            }
        } else {
            throw new RuntimeException("Cannot retrieve a capacity defined container key for container key of unexpected size "
                    + newContainerKey);
        }
        String result = getQualifiedMetricName(containerKey, subContainerKey, type.metricName);
        return result;
    }

    /**
     * Return specific Workload policy settings for given resource
     */
    public static Map<String, Boolean> getPolicyWorkloadSettings(UUID resourceUuid,
            String adapterKind, String resourceKind)
    {
        // Wraps the kind strings into a ResourceKindKey and asks for the WORKLOAD element of the
        // resource's effective policy.
        ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind, resourceKind);
        return getContainerPolicySettings(resourceUuid, resourceKindKey, PolicyElementType.WORKLOAD);
    }

    /**
     * Resolves the effective policy element for the resource and flattens its container settings
     * into a key to enabled-flag map. Only WORKLOAD, CAPACITY_TIME_REMAINING and STRESSED are
     * handled. Each returns null with a log when the element is missing or of another class,
     * because instanceof is false for null. Any other type returns null with a warning.
     */
    public static Map<String, Boolean> getContainerPolicySettings(UUID resourceUuid,
            ResourceKindKey resourceKindKey, PolicyElementType policyElementType)
    {
        PolicyElementBase policyElement = getPolicyElement(resourceUuid, resourceKindKey, policyElementType);
        if (policyElementType == null) {
            return null;
        }

        // Each case checks the element's class before casting. The policy service can hand back
        // any PolicyElementBase, and a mismatch must not end in a ClassCastException.
        switch (policyElementType) {
        case WORKLOAD:
            if (policyElement instanceof WorkloadSettings) {
                WorkloadSettings workloadSettings = (WorkloadSettings)policyElement;
                return PolicyUtils.buildResourceContainerEnableMap(workloadSettings.getResourceContainerSettingList());
            }
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Non-workload policy element %s obtained for %s (%s), policy type %s",
                        policyElement, resourceUuid, resourceKindKey, policyElementType));
            }
            break;

        case CAPACITY_TIME_REMAINING:
            if (policyElement instanceof CapacityTimeRemainingSettings) {
                CapacityTimeRemainingSettings capacityTimeRemainingSettings = (CapacityTimeRemainingSettings)policyElement;
                return PolicyUtils.buildResourceContainerEnableMap(capacityTimeRemainingSettings.getResourceContainerSettingList());
            }
            logger.warn(String.format("Non-capacity policy element %s obtained for %s (%s), policy type %s",
                    policyElement, resourceUuid, resourceKindKey, policyElementType));
            break;

        case STRESSED:
            if (policyElement instanceof StressedSettings) {
                StressedSettings stressedSettings = (StressedSettings)policyElement;
                return PolicyUtils.buildResourceContainerEnableMap(stressedSettings.getResourceContainerSettingList());
            }
            logger.warn(String.format("Non-stress policy element %s obtained for %s (%s), policy type %s",
                    policyElement, resourceUuid, resourceKindKey, policyElementType));
            break;

        default:
            logger.warn(String.format("Cannot process policy element %s for %s (%s)", policyElementType,
                    resourceUuid, resourceKindKey));
        }
        return null;
    }

    public static UsableCapacitySettings getUsableCapacityPolicySettings(UUID resourceUuid,
            ResourceKindKey resourceKindKey)
    {
        // Returns the USABLE_CAPACITY element cast to its settings class. Null comes back with a
        // warning when the lookup fails or gives another class; a missing element also logs this
        // warning, since instanceof is false for null.
        PolicyElementBase policyElement = getPolicyElement(resourceUuid, resourceKindKey, PolicyElementType.USABLE_CAPACITY);
        if (policyElement instanceof UsableCapacitySettings) {
            return (UsableCapacitySettings)policyElement;
        }
        logger.warn(String.format("Policy settings %s obtained for %s (%s), does not match usable capacity settings",
                policyElement, resourceUuid, resourceKindKey));
        return null;
    }

    public static StressedSettings getStressPolicySettings(UUID resourceUuid,
            ResourceKindKey resourceKindKey)
    {
        // Same pattern as the usable capacity lookup, applied to the STRESSED element.
        PolicyElementBase policyElement = getPolicyElement(resourceUuid, resourceKindKey, PolicyElementType.STRESSED);
        if (policyElement instanceof StressedSettings) {
            return (StressedSettings)policyElement;
        }
        logger.warn(String.format("Policy settings %s obtained for %s (%s), does not match stress settings",
                policyElement, resourceUuid, resourceKindKey));
        return null;
    }

    /**
     * Shared lookup behind all policy getters. It resolves the resource's effective policy id and
     * asks the policy service, without locking, for just the requested element type of this kind.
     * It then reads that element from the policy's per-kind settings. A null id, null service or
     * null policy returns null with a warning.
     */
    private static PolicyElementBase getPolicyElement(UUID resourceUuid,
            ResourceKindKey resourceKindKey, PolicyElementType policyElementType)
    {
        UUID policyId = AnalyticsEngine.getEffectivePolicyId(resourceUuid);
        if (policyId == null) {
            logger.warn(String.format("Null policy id obtained for %s (%s)", resourceUuid, resourceKindKey));
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Policy id for %s (%s) is %s", resourceUuid, resourceKindKey, policyId));
        }
        IPolicyService policyCacheService = AnalyticsEngine.getPolicyService();
        if (policyCacheService == null) {
            logger.warn(String.format("Null policy cache obtained for %s (%s), policy id %s", resourceUuid, resourceKindKey,
                    policyId));
            return null;
        }
        // Requesting a single element type keeps the returned policy small. The final flag is
        // passed as false, as the service expects for this read.
        Policy policy = policyCacheService.getPolicyElementsNoLock(policyId, resourceKindKey,
            Collections.singleton(policyElementType), false);

        if(policy == null){
            logger.warn(String.format("Policy %s doesn't exist for element type %s", policyId, policyElementType));
            return null;
        }
        // Settings are keyed by kind, and each value maps element type to element. The raw cast
        // depends on that nested shape.
        Map<PolicyElementType, PolicyElementBase> policyElements = (Map) policy.getSettings().get(resourceKindKey);

        // Only a missing or empty per-kind map falls back to defaults. A populated map that lacks
        // this type returns null further down instead.
        if (policyElements == null || policyElements.isEmpty()) {
            // No policy elements for this resource kind, fall back to the hard-coded defaults
            if(logger.isDebugEnabled()) {
                logger.debug(String.format("Null policy elements obtained for %s (%s), policy id %s, use hard-coded default values",
                    resourceUuid, resourceKindKey, policyId));
            }

            // Defaults are built for exactly this kind and type, so the nested lookup below
            // reaches the element a configured policy would have held.
            Policy hardCodedPolicy = PolicyUtils.getPolicyElementDefaultValue(resourceKindKey, policyElementType,
                    AnalyticsMain.analytics);

            Map<PolicyElementType, PolicyElementBase> resourceKindKeyPolicyTypeMap = (Map) hardCodedPolicy.getSettings()
                    .get(resourceKindKey);
            if (resourceKindKeyPolicyTypeMap != null) {
                return resourceKindKeyPolicyTypeMap.get(policyElementType);
            }
            return null;
        }

        // A null element is logged but still returned, so callers must handle null.
        PolicyElementBase policyElement = policyElements.get(policyElementType);
        if (policyElement == null) {
            logger.warn(String.format("Null policy element obtained for %s (%s), policy id %s, type %s",
                    resourceUuid, resourceKindKey, policyId, policyElementType));
        }
        return policyElement;
    }

    /**
     * Project workload redistribution without provider or policy based
     * filtering
     */
    @Deprecated
    public static ProjectCapacityModelResult getCapacityModelForProject(ResourceKindKey resourceKindKey,
            CapacityMetricDefEnum capacityMetricEnum, boolean filterNonApplicableContainers) {
        // Builds the what-if projection for a kind. kindItems lists the container items of each
        // provider kind (for CAPACITY) or consumer kind (for DEMAND), and containerItems lists the
        // kind's own containers. The provider and policy filters are fixed to false here. When the
        // definition is missing, or when filtering is requested but the definition is not what-if
        // applicable, an empty result is returned instead of null.
        List<ProjectCapacityModelResult.ApplicableResourceKindItem> kindItems = null;
        ProjectCapacityModelResult result = null;
        CapacityModelData capDefinition = getCapacityDefinition(resourceKindKey);
        if (capDefinition != null) {
            /**
             * Exit if we are trying to filter non-applicable containers, but
             * there is no label for retrieving all whatif applicable containers
             * for the object.
             */
            if (filterNonApplicableContainers && !capDefinition.isWhatIfApplicable()) {
                if (logger.isInfoEnabled()) {
                    logger.info("Capacity model metadata is not whatif applicable for " + resourceKindKey);
                }
            } else {
                /**
                 * The templates may specify a particular list of
                 * container/sub_containers that are applicable. The filtering
                 * happens on the raw metric keys.
                 */
                Set<String> containerFilter = getContainerFilter(capDefinition, capacityMetricEnum);

                // Each leaf, meaning a sub container or a container without sub containers,
                // contributes its provider or consumer kinds. Parent containers that have sub
                // containers contribute nothing themselves.
                List<ResourceContainerData> containers = capDefinition.getResourceContainers();
                if (containers != null) {
                    Map<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>> itemsForKind =
                            new HashMap<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>>();
                    for (ResourceContainerData container : containers) {
                        List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                        if (subContainers != null) {
                            for (ResourceContainerData subContainer : subContainers) {
                                /**
                                 * Explicitly computing the applicable resource
                                 * kinds reduces the number of cache retrievals
                                 * for getting items for resource kinds
                                 */
                                getApplicableResourceKinds(subContainer, capacityMetricEnum,
                                        itemsForKind, resourceKindKey, containerFilter, filterNonApplicableContainers,
                                        //filterProvider is false here
                                        false, //filterBasedOnPolicy is false here
                                        false, //useRawMetrics is true here to fetch values
                                        true);
                            }
                        } else {
                            getApplicableResourceKinds(container, capacityMetricEnum,
                                    itemsForKind, resourceKindKey, containerFilter, filterNonApplicableContainers,
                                    //filterProvider is false here
                                    false,
                                    //filterBasedOnPolicy is false here
                                    false,
                                    //useRawMetrics is true here to fetch values
                                    true);
                        }
                    }
                    //Populate a single flat list of kinds
                    for (Map.Entry<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>> entry :
                        itemsForKind.entrySet()) {
                        // Each kind becomes one item. Iteration follows the HashMap, so kinds come
                        // out in no fixed order.
                        ProjectCapacityModelResult.ApplicableResourceKindItem item =
                                new ProjectCapacityModelResult.ApplicableResourceKindItem(entry.getKey(), entry.getValue());
                        if (kindItems == null) {
                            kindItems = new LinkedList<ProjectCapacityModelResult.ApplicableResourceKindItem>();
                        }
                        kindItems.add(item);
                    }
                }

                boolean useRawAlias = false;
                // An empty kindItems list leads to the same raw-alias decision as a null one.
                if (kindItems == null || kindItems.isEmpty()) {
                    // If we have no target objects, then the resources cannot
                    // be distributed in the new form, and must be treated as in
                    // the old form with raw aliases
                    useRawAlias = true;
                }
                // The kind's own items are fetched with a null container filter, so under
                // filtering only the what-if label decides applicability.
                List<ProjectCapacityModelResult.ProjectResourceContainerItem> containerItems =
                    getResourceContainerItems(resourceKindKey, null, capacityMetricEnum, null, filterNonApplicableContainers,
                            //filterProvider is false in this method
                            false,
                            //filterBasedOnPolicy is false in this method
                            false, useRawAlias);
                result = new ProjectCapacityModelResult(containerItems, kindItems);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to find capacity model project metadata. No capacity definition found for " + resourceKindKey);
            }
        }
        // Callers always receive a non-null result; the no-argument constructor stands for an
        // empty model.
        if (result == null) {
            result = new ProjectCapacityModelResult();
        }
        return result;
    }

    /**
     * Project workload redistribution with optional provider and policy based
     * filtering
     */
    public static ProjectCapacityModelResult getCapacityModelForProjectByPolicy(ResourceKindKey resourceKindKey,
            UUID resourceUUID, CapacityMetricDefEnum capacityMetricEnum, boolean filterNonApplicableContainers,
            boolean filterProvider, boolean filterBasedOnPolicy) {
        // Same flow as the deprecated variant, with two differences. filterProvider also applies
        // to the secondary kinds. For the kind's own containers, filterBasedOnPolicy together with
        // resourceUUID limits them to containers enabled in the resource's capacity time remaining
        // policy. Secondary kinds are never filtered by policy, since no resource id is known for
        // them.
        List<ProjectCapacityModelResult.ApplicableResourceKindItem> kindItems = null;
        ProjectCapacityModelResult result = null;
        CapacityModelData capDefinition = getCapacityDefinition(resourceKindKey);
        if (capDefinition != null) {
            /**
             * Exit if we are trying to filter non-applicable containers, but
             * there is no label for retrieving all whatif applicable containers
             * for the object.
             */
            if (filterNonApplicableContainers && !capDefinition.isWhatIfApplicable()) {
                if (logger.isInfoEnabled()) {
                    logger.info("Capacity model metadata is not whatif applicable for " + resourceKindKey);
                }
            } else {
                /**
                 * The templates may specify a particular list of
                 * container/sub_containers that are applicable. The filtering
                 * happens on the raw metric keys.
                 */
                Set<String> containerFilter = getContainerFilter(capDefinition, capacityMetricEnum);
                // The filter is computed once from the primary definition and then applied to
                // every secondary kind's qualified container keys.
                List<ResourceContainerData> containers = capDefinition.getResourceContainers();
                if (containers != null) {
                    Map<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>> itemsForKind =
                        new HashMap<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>>();
                    for (ResourceContainerData container : containers) {
                        List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                        if (subContainers != null) {
                            for (ResourceContainerData subContainer : subContainers) {
                                /**
                                 * Explicitly computing the applicable resource
                                 * kinds reduces the number of cache retrievals
                                 * for getting items for resource kinds
                                 */
                                getApplicableResourceKinds(subContainer, capacityMetricEnum,
                                    itemsForKind, resourceKindKey, containerFilter, filterNonApplicableContainers, filterProvider,
                                    //filterBasedOnPolicy is false for the secondary resource kinds
                                    false,
                                    //useRawMetrics is true here to fetch values
                                    true);
                            }
                        } else {
                            getApplicableResourceKinds(container, capacityMetricEnum,
                                    itemsForKind, resourceKindKey, containerFilter, filterNonApplicableContainers, filterProvider,
                                    //filterBasedOnPolicy is false for the secondary resource kinds
                                    false,
                                    //useRawMetrics is true here to fetch values
                                    true);
                        }
                    }
                    //Populate a single flat list of kinds
                    for (Map.Entry<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>> entry :
                        itemsForKind.entrySet()) {
                        ProjectCapacityModelResult.ApplicableResourceKindItem item =
                            new ProjectCapacityModelResult.ApplicableResourceKindItem(entry.getKey(), entry.getValue());
                        if (kindItems == null) {
                            kindItems = new LinkedList<ProjectCapacityModelResult.ApplicableResourceKindItem>();
                        }
                        kindItems.add(item);
                    }
                }
                boolean useRawAlias = false;
                if (kindItems == null || kindItems.isEmpty()) {
                    // If we have no target objects, then the resources cannot
                    // be distributed in the new form, and must be treated as in
                    // the old form with raw aliases
                    useRawAlias = true;
                }
                // resourceUUID reaches only this call. When filterBasedOnPolicy is false or the id
                // is null, the policy set stays null and no container is dropped for policy
                // reasons.
                List<ProjectCapacityModelResult.ProjectResourceContainerItem> containerItems =
                        getResourceContainerItems(resourceKindKey, resourceUUID, capacityMetricEnum, null, filterNonApplicableContainers, filterProvider,
                                filterBasedOnPolicy, useRawAlias);
                result = new ProjectCapacityModelResult(containerItems, kindItems);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to find capacity model project metadata. No capacity definition found for " + resourceKindKey);
            }
        }
        if (result == null) {
            result = new ProjectCapacityModelResult();
        }
        return result;
    }

    /**
     * Get the whatif filter metadata that would need to be applied this method
     * returns the explicitly enabled container/sub_containers that are provider
     * resource container keys, so that the lists of secondary resources
     * receiving the migrated workloads can be compared in the sibling function.
     */
    private static Set<String> getContainerFilter(CapacityModelData capacityModelData,
        CapacityMetricDefEnum capacityMetric) {
        // For each what-if applicable leaf with providers (CAPACITY) or consumers (DEMAND),
        // collects two keys: the leaf's own qualified key and the provider or consumer container
        // key it references. Leaves without that list contribute nothing. Example: sub container
        // "demand" of "cpu" with providers and a provider container key "cpu" adds both "cpu" and
        // "cpu|demand".
        Set<String> containerFilter = new HashSet<String>();
        boolean isCapacity = false;
        // Any type other than CAPACITY leaves isCapacity false, so after the warning it is handled
        // like DEMAND.
        switch (capacityMetric) {
        case CAPACITY:
            isCapacity = true;
            break;
        case DEMAND:
            isCapacity = false;
            break;
        default:
            logger.warn("Metric type " + capacityMetric + " is not supported in projects");
            break;
        }
        List<ResourceContainerData> containers = capacityModelData.getResourceContainers();
        if (containers != null) {
            // Container filtering does not need to account for workload breakdown resource kinds
            // for identifying valid metric keys
            for (ResourceContainerData container : containers) {
                String containerKey = container.getKey();
                List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                if (subContainers != null) {
                    for (ResourceContainerData subContainer : subContainers) {
                        // For containers that have sub containers, only the sub containers' labels
                        // are consulted; the parent's own label plays no part.
                        if (subContainer.isWhatIfApplicable()) {
                            if (isCapacity) {
                                if (subContainer.getProvider() == null || subContainer.getProvider().isEmpty()) {
                                    continue;
                                }
                                String providerResourceContainerKey = subContainer.getProviderResContainerKey();
                                if (providerResourceContainerKey != null) {
                                    containerFilter.add(providerResourceContainerKey);
                                }
                            } else {
                                // Demand
                                if (subContainer.getConsumer() == null || subContainer.getConsumer().isEmpty()) {
                                    continue;
                                }
                                String consumerResourceContainerKey = subContainer.getConsumerResContainerKey();
                                if (consumerResourceContainerKey != null) {
                                    containerFilter.add(consumerResourceContainerKey);
                                }
                            }
                            // The leaf's own key is added only after the provider or consumer
                            // check passes, because the continue statements above skip this step.
                            String qualifiedSubKey = getQualifiedResourceContainerKey(containerKey, subContainer.getKey());
                            containerFilter.add(qualifiedSubKey);

                        }
                    }
                } else {
                    if (container.isWhatIfApplicable()) {
                        if (isCapacity) {
                            if (container.getProvider() == null || container.getProvider().isEmpty()) {
                                continue;
                            }
                            String providerResourceContainerKey = container.getProviderResContainerKey();
                            if (providerResourceContainerKey != null) {
                                containerFilter.add(providerResourceContainerKey);
                            }
                        } else {
                            // Demand
                            if (container.getConsumer() == null || container.getConsumer().isEmpty()) {
                                continue;
                            }
                            String consumerResourceContainerKey = container.getConsumerResContainerKey();
                            if (consumerResourceContainerKey != null) {
                                containerFilter.add(consumerResourceContainerKey);
                            }
                        }
                        String qualifiedKey = getQualifiedResourceContainerKey(containerKey, null);
                        containerFilter.add(qualifiedKey);
                    }
                }
            }
        }
        return containerFilter;
    }

    /**
     * Lists projection items for one kind's containers. The checks run in this order: membership
     * in containerFilter (when one is given), then the what-if label (skipped for filtered calls),
     * then the provider check, then the policy-enabled set. Returns null when the kind has no
     * definition or no containers, and otherwise a list that may be empty.
     */
    private static List<ProjectCapacityModelResult.ProjectResourceContainerItem>
        getResourceContainerItems(ResourceKindKey resourceKindKey, UUID resourceUUID,
            CapacityMetricDefEnum capacityMetricEnum, Set<String> containerFilter,
            boolean filterNonApplicableContainers, boolean filterProvider, boolean filterBasedOnPolicy, boolean useRawMetrics) {
        CapacityModelData capDefinition = getCapacityDefinition(resourceKindKey);

        Set<String> eligibleContainersByPolicy = null;
        // Policy keys are stored as container or container-sub. A sub container therefore matches
        // on, for example, "cpu-demand", whether or not its parent "cpu" is enabled.
        String delimiter = "-";
        if(filterBasedOnPolicy && resourceUUID != null){
            PolicyElementBase effectivePolicy = getPolicyElement(resourceUUID, resourceKindKey, PolicyElementType.CAPACITY_TIME_REMAINING);
            // Any element other than time remaining settings, or a null settings list, leaves the
            // set null. A null set turns policy filtering off rather than rejecting every
            // container.
            if(effectivePolicy != null){
                if(effectivePolicy instanceof CapacityTimeRemainingSettings){
                    CapacityTimeRemainingSettings capTimeRemainingPolicy = (CapacityTimeRemainingSettings)effectivePolicy;
                    List<CapacityTimeRemainingResourceContainerSettings> containers = capTimeRemainingPolicy.getResourceContainerSettingList();
                    if (containers != null) {
                        eligibleContainersByPolicy = new HashSet<String>();
                        //In eligibleContainersByPolicy, Containers are saved as <container key> or <container key><delimiter><sub container key>.
                        for (CapacityTimeRemainingResourceContainerSettings eachContainer : containers) {
                            if (eachContainer == null) {
                                continue;
                            }
                            // Parent and sub container flags are recorded independently. A
                            // disabled parent can still contribute enabled sub containers.
                            String containerKey = eachContainer.getKey();
                            if (eachContainer.isEnabled()) {
                                eligibleContainersByPolicy.add(containerKey);
                            }
                            List<CapacityTimeRemainingResourceContainerSettings> subContainerList =
                                eachContainer.getSubResourceContainerSettingList();
                            if (subContainerList != null) {
                                for (CapacityTimeRemainingResourceContainerSettings eachSubContainer : subContainerList) {
                                    if (eachSubContainer == null || !eachSubContainer.isEnabled()) {
                                        continue;
                                    }
                                    eligibleContainersByPolicy.add(containerKey + delimiter + eachSubContainer.getKey());
                                }
                            }
                        }
                    }
                }
            } else {
                logger.warn(String.format("Policy not found for Resource %s for Resource Kind Key %s", resourceUUID, resourceKindKey));
            }
        }

        List<ProjectCapacityModelResult.ProjectResourceContainerItem> containerItems = null;
        if (capDefinition != null) {
            List<ResourceContainerData> containers = capDefinition.getResourceContainers();
            if (containers != null) {
                containerItems = new LinkedList<ProjectCapacityModelResult.ProjectResourceContainerItem>();
                for (ResourceContainerData container : containers) {
                    List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                    String containerKey = container.getKey();
                    if (subContainers != null) {
                        for (ResourceContainerData subContainer : subContainers) {
                            String subContainerKey = subContainer.getKey();
                            String qualifiedKey = getQualifiedResourceContainerKey(containerKey, subContainerKey);
                            boolean ignoreWhatIfApplicableLabel = false;
                            // containerFilter is non-null only for secondary kinds reached through
                            // getApplicableResourceKinds; the two project methods pass null for
                            // the primary kind.
                            if (containerFilter != null) {
                                if (!containerFilter.contains(qualifiedKey)) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(String.format("Filtering out sub container %s for %s", qualifiedKey, resourceKindKey));
                                    }
                                    continue;
                                }
                                // If we are fetching resource container-metric keys for the secondary object,
                                // then we do not need to filter on a separate label, since the successful
                                // retrieval of an existing key implies that it must be applicable
                                ignoreWhatIfApplicableLabel = true;
                            }
                            if (filterNonApplicableContainers && !subContainer.isWhatIfApplicable() && !ignoreWhatIfApplicableLabel) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Sub container %s for %s is not applicable for whatif", qualifiedKey,
                                            resourceKindKey));
                                }
                                continue;
                            }
                            // Under filterProvider, CAPACITY leaves that list providers are
                            // dropped when this kind is itself a provider.
                            if(filterProvider && hasProvider(subContainer, resourceKindKey, capacityMetricEnum)){
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Sub container %s for %s is not applicable for whatif since it has a provider", qualifiedKey,
                                            resourceKindKey));
                                }
                                continue;
                            }
                            if (eligibleContainersByPolicy != null
                                    && !eligibleContainersByPolicy.contains(containerKey + delimiter + subContainerKey)) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Sub container %s for %s is not applicable for whatif it is not enabled by policy", 
                                        qualifiedKey, resourceKindKey));
                                }
                                continue;
                            }
                            // A null item means a usage-only waste model, which the projection
                            // leaves out.
                            ProjectCapacityModelResult.ProjectResourceContainerItem capacityItem =
                                    getProjectContainerItem(container, subContainer, capacityMetricEnum, resourceKindKey, useRawMetrics);
                            if (capacityItem != null) {
                                containerItems.add(capacityItem);
                            }
                        }
                    } else {
                        String qualifiedKey = getQualifiedResourceContainerKey(containerKey, null);
                        boolean ignoreWhatIfApplicableLabel = false;
                        if (containerFilter != null) {
                            if (!containerFilter.contains(qualifiedKey)) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Filtering out container %s for %s", qualifiedKey, resourceKindKey));
                                }
                                continue;
                            }
                            // If we are fetching resource container-metric keys for the secondary object,
                            // then we do not need to filter on a separate label, since the successful
                            // retrieval of an existing key implies that it must be applicable
                            ignoreWhatIfApplicableLabel = true;
                        }
                        if (filterNonApplicableContainers && !container.isWhatIfApplicable() && !ignoreWhatIfApplicableLabel) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Container %s for %s is not applicable for whatif", qualifiedKey,
                                        resourceKindKey));
                            }
                            continue;
                        }
                        if(filterProvider && hasProvider(container, resourceKindKey, capacityMetricEnum)){
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Container %s for %s is not applicable for whatif since it has a provider", qualifiedKey,
                                        resourceKindKey));
                            }
                            continue;
                        }
                        // A container without sub containers is matched on its bare key, such as
                        // "cpu".
                        if(eligibleContainersByPolicy != null && !eligibleContainersByPolicy.contains(containerKey)){
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Container %s for %s is not applicable for whatif it is not enabled by policy", qualifiedKey,
                                        resourceKindKey));
                            }
                            continue;
                        }
                        ProjectCapacityModelResult.ProjectResourceContainerItem capacityItem =
                            getProjectContainerItem(container, null, capacityMetricEnum, resourceKindKey, useRawMetrics);
                        if (capacityItem != null) {
                            containerItems.add(capacityItem);
                        }
                    }
                }
            }
        }
        return containerItems;
    }

    /**
     * True only for CAPACITY, when the container lists at least one provider kind and the capacity
     * definition data marks this kind as a provider. DEMAND never counts as having a provider.
     */
    private static boolean hasProvider(ResourceContainerData subContainer, ResourceKindKey resourceKindKey,
            CapacityMetricDefEnum capacityMetricEnum) {
        return capacityMetricEnum.equals(CapacityMetricDefEnum.CAPACITY) && subContainer.getProvider() != null && !subContainer.getProvider()
                .isEmpty() && AnalyticsMain.analytics.getCapacityDefinitionData().isProvider(resourceKindKey);
    }

    /**
     * Builds one projection item from a container, or from a sub container when one is passed. In
     * that case the sub container's metadata is used and names and keys gain a sub part.
     * Usage-only waste models return null.
     */
    private static ProjectCapacityModelResult.ProjectResourceContainerItem getProjectContainerItem(
            ResourceContainerData container, ResourceContainerData subContainer, CapacityMetricDefEnum metricType,
            ResourceKindKey resourceKindKey, boolean useRawMetrics) {
        ProjectCapacityModelResult.ProjectResourceContainerItem item = null;
        CapacityMetricsDefinitionData metricAliases = null;
        String containerKey = container.getKey();
        String subContainerKey = null;
        String name = container.getName();
        String subContainerName = null;
        UnitDefinition unit = null;
        Integer displayOrder = null;
        String consumerResourceContainerKey = null;
        String providerResourceContainerKey = null;
        String modelName = null;
        String consumptionCountAlias = null;
        String powerStateAlias = null;
        boolean isInternal = false;
        if (subContainer == null) {
            metricAliases = container.getMetricsDefinition();
            unit = container.getUnit();
            consumerResourceContainerKey = container.getConsumerResContainerKey();
            providerResourceContainerKey = container.getProviderResContainerKey();
            displayOrder = container.getDisplayOrder();
            modelName = container.getModel();
            isInternal = container.isWhatIfInternal();
        } else {
            subContainerKey = subContainer.getKey();
            metricAliases = subContainer.getMetricsDefinition();
            unit = subContainer.getUnit();
            subContainerName = subContainer.getName();
            consumerResourceContainerKey = subContainer.getConsumerResContainerKey();
            providerResourceContainerKey = subContainer.getProviderResContainerKey();
            displayOrder = subContainer.getDisplayOrder();
            modelName = subContainer.getModel();
            isInternal = subContainer.isWhatIfInternal();
        }
        // An empty name replaces null so the model lookup never receives null.
        if (modelName == null) {
            modelName = "";
        }
        if (metricAliases != null) {
            if (CapacityMetricDefEnum.CAPACITY.equals(metricType)) {
                // The consumption count alias is read only for CAPACITY. It only decides whether a
                // count key is built further down.
                consumptionCountAlias = metricAliases.getCapacityConsumptionUnitCount();
            }
            powerStateAlias = metricAliases.getPowerState();
        }
        CapacityModelType modelType = CapacityModelType.get(modelName);
        if (modelType == CapacityModelType.USAGE_ONLY_WASTE) {
            // USAGE_ONLY_WASTE is not supported in the project model
            return null;
        }
        String consumerContainerKey = null;
        // Example for DEMAND with consumer container key "cpu": the result is "cpu|DEMAND", which
        // uses the enum constant name rather than its metricName.
        if (CapacityMetricDefEnum.DEMAND == metricType && consumerResourceContainerKey != null) {
            consumerContainerKey = getQualifiedMetricName(consumerResourceContainerKey, null, metricType.name());
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Consumer demand reference found for container %s, sub container %s, consumer %s ",
                        containerKey, subContainerKey, consumerContainerKey));
            }
        }
        String providerContainerKey = null;
        // The provider reference is kept for any metric type, unlike the consumer one.
        if (providerResourceContainerKey != null) {
            providerContainerKey = getQualifiedMetricName(providerResourceContainerKey, null, metricType.name());
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Provider reference found for container %s, sub container %s, consumer %s ",
                        containerKey, subContainerKey, consumerContainerKey));
            }
        }
        // fullContainerKey identifies the item with the enum constant name as leaf. The metric
        // used to read values is chosen separately below.
        String fullContainerKey = getQualifiedMetricName(containerKey, subContainerKey, metricType.name());
        String metricKeyString = null;
        // In raw mode the alias comes from the metrics definition. Without an alias, capacity
        // falls back to the qualified metric name and demand falls back to
        // container|sub|computed_demand. With no metrics definition at all, the key string stays
        // null and the current-value key resolves to null.
        if(useRawMetrics){
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Using raw metrics for data retrieval for container %s, sub container %s, resource kind %s ",
                        containerKey, subContainerKey, resourceKindKey));
            }
            if(metricAliases != null){
                if(CapacityMetricDefEnum.CAPACITY.equals(metricType)){
                    String capacityAlias = metricAliases.getCapacity();
                    if(capacityAlias != null){
                        metricKeyString = capacityAlias;
                    } else {
                        metricKeyString = getQualifiedMetricName(containerKey, subContainerKey, metricType.metricName);
                    }
                } else{
                    String demandAlias = metricAliases.getDemand();
                    if(demandAlias != null){
                        metricKeyString = demandAlias;
                    } else{
                        metricKeyString = getComputedDemandKey(containerKey, subContainerKey);
                    }
                }
            } else{
                logger.warn(String.format("Unable to find metric aliases for container %s, sub container %s, resource kind %s ",
                        containerKey, subContainerKey, resourceKindKey));
            }
        } else {
            // In non-raw mode, the value key is the qualified name with the enum's metricName, the
            // same form getDefinedMetricAlias produces.
            metricKeyString = getQualifiedMetricName(containerKey, subContainerKey, metricType.metricName);
        }

        //The metric keys themselves is the best way of figuring out whether metrics
        //are raw or not, since raw metric names assume instance element, which
        //can have any position
        MetricKey metricKeyForCurrentValues = getMetricKey(resourceKindKey, metricKeyString);

        // rawContainerKey is the plain container|sub path. The display name is built the same way
        // from container and sub container names.
        String rawContainerKey = getQualifiedResourceContainerKey(containerKey, subContainerKey);
        String fullContainerName = getQualifiedResourceContainerKey(name, subContainerName);
        MetricKey consumptionCountMetricKey = null;
        // The count key is container|sub|CONSUMPTION_UNIT_COUNT resolved against the kind, not the
        // alias text.
        if (consumptionCountAlias != null) {
            String metricString = getQualifiedMetricName(containerKey, subContainerKey,
                    CapacityMetricDefEnum.CONSUMPTION_UNIT_COUNT.name());
            consumptionCountMetricKey = getMetricKey(resourceKindKey, metricString);
        }
        MetricKey powerStateMetricKey = null;
        if (powerStateAlias != null) {
            // Adding the power state metric key for containers/sub containers
            powerStateMetricKey = getMetricKey(resourceKindKey, powerStateAlias);
        }
        item = new ProjectCapacityModelResult.ProjectResourceContainerItem(fullContainerKey, fullContainerName,
                metricKeyForCurrentValues, unit, consumerContainerKey, providerContainerKey, displayOrder, modelType,
                consumptionCountMetricKey, rawContainerKey, powerStateMetricKey, isInternal);
        return item;
    }

    private static String getComputedDemandKey(String containerKey, String subContainerKey) {
        // Example: ("mem", "consumed") gives "mem|consumed|computed_demand".
        return getQualifiedMetricName(containerKey, subContainerKey, "computed_demand");
    }

    // Collect the container items for each provider/consumer resource kind of the container
    private static void getApplicableResourceKinds(ResourceContainerData container,
            CapacityMetricDefEnum capacityMetric,
            Map<ResourceKindKey, List<ProjectCapacityModelResult.ProjectResourceContainerItem>> itemsForKind,
            ResourceKindKey selfKind, Set<String> containerFilter, boolean filterNonApplicableContainers, boolean filterProvider,
            boolean filterBasedOnPolicy, boolean useRawMetrics) {
        // CAPACITY follows the container's providers and DEMAND its consumers, in both cases minus
        // the kind itself. Other types log a warning and add nothing.
        List<ResourceKindKey> applicableKinds = null;
        switch (capacityMetric) {
        case CAPACITY:
            applicableKinds = getEffectiveResourceKinds(container.getProvider(), selfKind);
            break;
        case DEMAND:
            // Demand
            applicableKinds = getEffectiveResourceKinds(container.getConsumer(), selfKind);
            break;
        default:
            logger.warn("Metric type " + capacityMetric + " is not supported in projects");
            break;
        }
        if (applicableKinds != null) {
            for (ResourceKindKey kind : applicableKinds) {
                // A kind already present is skipped, so the first container naming a kind decides
                // its items. Kinds that produced no items are not stored and may be fetched again
                // for a later container.
                if (itemsForKind.containsKey(kind))
                    continue;
                List<ProjectCapacityModelResult.ProjectResourceContainerItem> items =
                        getResourceContainerItems(kind, null, capacityMetric,
                                containerFilter, filterNonApplicableContainers, filterProvider, filterBasedOnPolicy, useRawMetrics);
                if (items != null && !items.isEmpty()) {
                    itemsForKind.put(kind, items);
                }
            }
        }
    }

    /**
     * Retrieves the capacity definition associated with a particular resource
     * kind key.
     */
    public static CapacityModelData getCapacityDefinition(ResourceKindKey resourceKindKey) {
        String languageCode = null;
        UserContext userContext = UserContextHolder.get();
        if (userContext != null) {
            Locale locale = userContext.getLocale();
            if (locale != null) {
                languageCode = locale.getLanguage();
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("Null or empty locale in user context");
                }
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Null user context obtained");
            }
        }
        if (languageCode == null || languageCode.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("Language code null or empty, using default en locale");
            }
            languageCode = "en";
        }
        // Served by the retriever copied in init, keyed by kind alone. Callers here treat a null
        // return as no capacity definition for the kind.
        return staticGenericContainersRetriever.getCapacityModelData(resourceKindKey);
    }

    /**
     * This method checks if a resource kind participates in the capacity model
     * as a capacity consumer
     */
    public static boolean hasCapacityConsumers(ResourceKindKey resourceKindKey) {
        // Only containers and sub containers whose model name equals the default model, ignoring
        // case, are inspected. The flag turns true on the first non-empty consumer list and is
        // never reset. A null kind, a missing definition or missing containers all give false.
        boolean hasConsumers = false;
        if (resourceKindKey != null) {
            CapacityModelData capDefinition = getCapacityDefinition(resourceKindKey);
            if (capDefinition != null) {
                // Look for consumers in default models
                List<ResourceContainerData> containers = capDefinition.getResourceContainers();
                if (containers != null) {
                    for (ResourceContainerData container : containers) {
                        if (container.getModel().equalsIgnoreCase(CapacityModelType.DEFAULT.modelName)) {
                            List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                            if (subContainers != null && !subContainers.isEmpty()) {
                                for (ResourceContainerData subContainer : subContainers) {
                                    if (subContainer.getModel().equalsIgnoreCase(
                                        CapacityModelType.DEFAULT.modelName)) {
                                        List<ResourceKindKey> consumersForSubContainer = subContainer.getConsumer();
                                        if (consumersForSubContainer != null && !consumersForSubContainer.isEmpty()) {
                                            hasConsumers = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The container's own consumers are checked even when its sub
                            // containers have already set the flag.
                            List<ResourceKindKey> consumersForContainer = container.getConsumer();
                            if (consumersForContainer != null && !consumersForContainer.isEmpty()) {
                                hasConsumers = true;
                                break;
                            }
                        }
                    }
                } else {
                    logger.warn("No containers found in capacity definition for " + resourceKindKey);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Capacity definition not specified for " + resourceKindKey);
                }
            }
            if (logger.isDebugEnabled()) {
                if (hasConsumers) {
                    logger.debug(String.format("Resource Kind %s has Consumers", resourceKindKey));
                } else {
                    logger.debug(String.format("Resource Kind %s does not have Consumers", resourceKindKey));
                }
            }
        } else {
            logger.warn("Resource Kind Key is null");
        }
        return hasConsumers;
    }

    /**
     * This method checks if a resource kind participates in the capacity model
     * as a capacity consumer get the first consumer found
     */
    public static ResourceKindKey getConsumerResourceKindKey(ResourceKindKey containerResourceKindKey) {
        // Same walk as hasCapacityConsumers, but it returns the first consumer kind found. A
        // default-model container's default-model sub containers are checked before the
        // container's own consumers. Returns null when none is found, and also for a null kind or
        // a missing definition.
        if (containerResourceKindKey != null) {
            CapacityModelData capDefinition = getCapacityDefinition(containerResourceKindKey);
            if (capDefinition != null) {
                // Look for consumers in default models
                List<ResourceContainerData> containers = capDefinition.getResourceContainers();
                if (containers != null) {
                    for (ResourceContainerData container : containers) {
                        if (container.getModel().equalsIgnoreCase(CapacityModelType.DEFAULT.modelName)) {
                            List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                            if (subContainers != null && !subContainers.isEmpty()) {
                                for (ResourceContainerData subContainer : subContainers) {
                                    if (subContainer.getModel().equalsIgnoreCase(
                                        CapacityModelType.DEFAULT.modelName)) {
                                        List<ResourceKindKey> consumersForSubContainer = subContainer.getConsumer();
                                        if (consumersForSubContainer != null && !consumersForSubContainer.isEmpty()) {
                                            return consumersForSubContainer.get(0);
                                        }
                                    }
                                }
                            }
                            List<ResourceKindKey> consumersForContainer = container.getConsumer();
                            if (consumersForContainer != null && !consumersForContainer.isEmpty()) {
                                return consumersForContainer.get(0);
                            }
                        }
                    }
                } else {
                    logger.warn("No containers found in capacity definition for " + containerResourceKindKey);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Capacity definition not specified for " + containerResourceKindKey);
                }
            }
        } else {
            logger.warn("Resource Kind Key is null");
        }
        return null;
    }

    /**
     * Filters out references to the resource kind itself from the given
     * provider/consumer resource kinds
     */
    public static List<ResourceKindKey> getEffectiveResourceKinds(List<ResourceKindKey> resourceKinds,
            ResourceKindKey selfKind) {
        // When self appears, returns a new list without it and without duplicates, in hash set
        // order. Otherwise it returns the caller's own list, unchanged and possibly with
        // duplicates. Example: [A, B, A] with self B gives a list holding only A; with self C, the
        // same [A, B, A] list object comes back. Null in gives null out.
        if (resourceKinds != null) {
            Set<ResourceKindKey> resourceKindSet = new HashSet<ResourceKindKey>(resourceKinds.size());
            resourceKindSet.addAll(resourceKinds);
            if (resourceKindSet.contains(selfKind)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Resource kind reference (provider/consumer) to self found for kind %s",
                            selfKind));
                }
                resourceKindSet.remove(selfKind);
                return new ArrayList<ResourceKindKey>(resourceKindSet);
            }
        }
        return resourceKinds;
    }

    /**
     * Resolves a metric key string for a kind. It asks the controller for the kind's attributes
     * matching the parsed key and takes the first returned key whose attribute string equals the
     * input exactly. Null kind or null string gives null.
     */
    public static MetricKey getMetricKey(ResourceKindKey resourceKindKey, String metricKeyString) {
        MetricKey result = null;
        if (resourceKindKey == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Null resource kind provided");
            }
            return null;
        }
        if (metricKeyString != null) {
            AttributeKey attributeKey = AttributeKey.parseAttributeKey(metricKeyString);
            ResourceKindAttributeParam rParam = new ResourceKindAttributeParam(
                    resourceKindKey.adapterKind, resourceKindKey.resourceKind, attributeKey);
            // Names and units play no part in matching, so they are not requested.
            rParam.retrieveLocalizedNames = false;
            rParam.retrieveUnits = false;
            // Goes through staticAnalytics, which is set only when setAnalytics ran before init.
            ResourceKindAttrInfos attrsInfo = staticAnalytics.getInitParam().getControllerClient().
                    getResourceKindAttributes(rParam);
            ResourceKindAttrInfos.ResourceKindAttrInfo attrInfo = attrsInfo.getRKAttributeInfo(resourceKindKey);
            if (attrInfo != null) {
                Map<MetricKey, Boolean> metrics = attrInfo.getAttributes(null);
                for (MetricKey mKey : metrics.keySet()) {
                    if (metricKeyString.equals(mKey.getAttribute())) {
                        result = mKey;
                        break;
                    } else if (logger.isDebugEnabled()) {
                        logger.debug(String.format("No resource attribute available for %s, %s",
                                metricKeyString, resourceKindKey));
                    }
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(String.format("No resource attribute info fetched for %s, %s",
                        metricKeyString, resourceKindKey));
            }
            // When nothing matched, or no info came back, the string is parsed as a plain stat
            // key. That parse may itself return null.
            if (result == null) {
                // Assume stat then
                if (logger.isDebugEnabled()) {
                    logger.debug("Constructing metric key as a stat by default");
                }
                result = MetricKeyReferences.getMetricKey(metricKeyString);
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("Null metric key provided");
        }
        return result;
    }

    /**
     * Resolves the metric keys of the given resource kind key for the given
     * metric key strings.
     */
    public static List<MetricKey> getMetricKeys(ResourceKindKey resourceKindKey, Set<String> metricKeys) {
        // Batch form of getMetricKey. It parses every non-null string, skips strings that fail to
        // parse, and makes a single controller query for all of them. Returns null for a null
        // kind, a null or empty input, or when nothing parsed, and an empty list when no attribute
        // info came back.
        List<MetricKey> result = null;
        if (resourceKindKey == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Null resource kind provided");
            }
            return null;
        }
        if (metricKeys != null && !metricKeys.isEmpty()) {
            List<AttributeKey> attKeys = new ArrayList<AttributeKey>();
            for (String mk : metricKeys) {
                if (mk == null) {
                    continue;
                }
                try {
                    attKeys.add(AttributeKey.parseAttributeKey(mk));
                } catch (Exception e) {
                    logger.warn(String.format("Error parsing the metric Key %s for resource kind key %s. So Ignoring it",
                            mk, resourceKindKey));
                }
            }
            
            if (!attKeys.isEmpty()) {
                result = new ArrayList<MetricKey>();
                ResourceKindAttributeParam rParam = new ResourceKindAttributeParam(
                        resourceKindKey.adapterKind, resourceKindKey.resourceKind);
                rParam.attrKeys.addAll(attKeys);
                rParam.retrieveLocalizedNames = false;
                rParam.retrieveUnits = false;
                ResourceKindAttrInfos attrsInfo = AnalyticsMain.analytics.getInitParam().getControllerClient().
                        getResourceKindAttributes(rParam);
                ResourceKindAttrInfos.ResourceKindAttrInfo attrInfo = attrsInfo.getRKAttributeInfo(resourceKindKey);
                if (attrInfo != null) {
                    // Every attribute key the controller returns for the kind is added as it is,
                    // without matching it back to the input strings. Callers match the keys
                    // themselves.
                    Map<MetricKey, Boolean> metrics = attrInfo.getAttributes(null);
                    for (MetricKey mKey : metrics.keySet()) {
                        result.add(mKey);
                    }
                } else if (logger.isDebugEnabled()) {
                    logger.debug(String.format("No resource attribute info fetched for %s, %s",
                            metricKeys.toString(), resourceKindKey));
                }                
            } else {
                logger.info(String.format("No valid attribute keys are available for resource kind key %s",
                        resourceKindKey));
            }
        }
        return result;
    }

    public static List<CapacityMetricKeyInfo> getAllCapacityMetricKeys() {
        // Lists every generated attribute marked for the capacity view. Short and long
        // descriptions come from the system attribute name cache, in the first fallback language
        // that has names.
        String [] fallbackLocaleLanguages = CommonUtils.getFallbackLocaleLanguages();
        // Assertions are only checked when the JVM runs with them enabled. Without them, an empty
        // array just gives an empty names map.
        assert fallbackLocaleLanguages != null && fallbackLocaleLanguages.length > 0;

        List<MultiLanguageDescriptionsDescribe> localizedNames = SystemAttributeNamesCache.getInstance().sysAttrNames;
        // An empty cache is reloaded once. A failed reload is logged, and every attribute then
        // uses its key for both descriptions.
        if (localizedNames == null || localizedNames.isEmpty()) {
            // Reload the cache when it is empty
            try {
                SystemAttributeNamesCache.getInstance().reload();
                localizedNames = SystemAttributeNamesCache.getInstance().sysAttrNames;
            } catch (ConfigurationException e) {
                logger.error("Failed to reload system attributes name cache", e);
            }
        }

        Map<Integer, NameDescribe> localizedNamesMap = getLocalizedNamesMap(localizedNames, fallbackLocaleLanguages);

        List<CapacityMetricKeyInfo> childAttributes = new ArrayList<CapacityMetricKeyInfo>();
        for (GeneratedMetricConstants.GeneratedAttributeType attrType : GeneratedMetricConstants.GeneratedAttributeType.values()) {
            for (GeneratedMetricConstants.GeneratedAttributeEnumInterface attr : attrType.getAttrs()) {
                if (attr.includeInCapacityView()) {
                    String key = attr.getKey();
                    String shortLocalizedDesc = key;
                    String longLocalizedDesc = key;

                    // Attributes without a localized name keep their key as both short and long
                    // description.
                    NameDescribe nameDesc = localizedNamesMap.get(attr.getNameId());
                    if (nameDesc != null) {
                        longLocalizedDesc = nameDesc.getLongDescription();
                        shortLocalizedDesc = nameDesc.getShortDescription();
                    }

                    childAttributes.add(new CapacityMetricKeyInfo(key, shortLocalizedDesc, longLocalizedDesc));
                }
            }
        }
      return childAttributes;
    }

    /**
     * Walks the languages in fallback order and returns the names of the first language the cache
     * has, matched ignoring case. Later languages are not merged in. Example: fallbacks ["de",
     * "en"] with only "en" cached give the English names keyed by name id. A null list or no match
     * gives an empty map.
     */
    private static Map<Integer, NameDescribe> getLocalizedNamesMap(
            List<MultiLanguageDescriptionsDescribe> localizedNames, String[] fallbackLocaleLanguages) {
        Map<Integer, NameDescribe> result = new HashMap<Integer, NameDescribe>();
        if (localizedNames != null) {
            for (String language : fallbackLocaleLanguages) {
                for (MultiLanguageDescriptionsDescribe languageDesc : localizedNames) {
                    if (languageDesc.getLang().equalsIgnoreCase(language)) {
                        for (NameDescribe nameDesc : languageDesc.getNames()) {
                            result.put(nameDesc.getKey(), nameDesc);
                        }
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Generates a map of Capacity Metric Key and Metric Key per resource container.
     */
    public static List<ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey> getRscKindForCapacityMetricKeys(
            ResourceKindKey rkk, Set<CapacityMetricKeyInfo> capMetricsToSearch) {
        // Builds one result node per container, with child nodes for its sub containers. Every
        // candidate metric name, container|capMetric and container|sub|capMetric for each
        // requested capacity metric, is mapped to the node it belongs to. One getMetricKeys call
        // resolves all candidates, and each returned key is filed under its node. Nodes stay in
        // the result even when nothing resolves for them.
        List<ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey> result =
                new ArrayList<ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey>();
        CapacityModelData capDefs = getCapacityDefinition(rkk);
        if (capDefs != null) {
            Map<String, ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey> metricKeyMap =
                    new HashMap<String, ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey>();
            // Index from capacity metric name to its info object, so a resolved key's metric name
            // leads back to the info that was requested.
            Map<String, CapacityMetricKeyInfo> capInfoMap = new HashMap<>(capMetricsToSearch.size());
            for (CapacityMetricKeyInfo capMetricKeyInfo: capMetricsToSearch) {
                capInfoMap.put(capMetricKeyInfo.getCapacityMetrickeyName(), capMetricKeyInfo);
            }
            for (ResourceContainerData rcd : capDefs.getResourceContainers()) {
                String containerKey = rcd.getKey();                
                ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey rscContinerCapMetKey =
                        getResourceContainerCapacityMetricKey(rcd);
                result.add(rscContinerCapMetKey);
                List<ResourceContainerData> subContainerList = rcd.getSubResourceContainers();
                Map<String, ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey> subRscContMap = null;
                if (subContainerList != null && !subContainerList.isEmpty()) {
                    subRscContMap = new HashMap<String, ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey>(
                            subContainerList.size());
                    for (ResourceContainerData subResCont : subContainerList) {
                        ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey subRscContinerCapMetKey =
                                getResourceContainerCapacityMetricKey(subResCont);
                        subRscContMap.put(subResCont.getKey(), subRscContinerCapMetKey);
                        rscContinerCapMetKey.getSubResourceContainers().add(subRscContinerCapMetKey);
                    }
                }
                // Containers that have sub containers still register container-level names, so
                // both the parent node and its children can receive keys.
                for (CapacityMetricKeyInfo capMetKeyInfo : capMetricsToSearch) {
                    String rscContFullMetricKeyName = getQualifiedMetricName(containerKey, null,
                            capMetKeyInfo.getCapacityMetrickeyName());
                    metricKeyMap.put(rscContFullMetricKeyName, rscContinerCapMetKey);
                    if (subRscContMap != null) {
                        for (ResourceContainerData subResCont : subContainerList) {
                            ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey subRscContMetricKeyName =
                                    subRscContMap.get(subResCont.getKey());
                            String subContainerKeyName = getQualifiedMetricName(containerKey,
                                    subResCont.getKey(), capMetKeyInfo.getCapacityMetrickeyName());
                            metricKeyMap.put(subContainerKeyName, subRscContMetricKeyName);
                        }
                    }
                }
            }
            if (!metricKeyMap.isEmpty()) {
                List<MetricKey> metricKeys = getMetricKeys(rkk, metricKeyMap.keySet());
                if (metricKeys != null && !metricKeys.isEmpty()) {
                    // Loop through all of the metric keys on a per container basis and get the final Metric Key for every
                    // requested capacity metric.
                    for (MetricKey mk : metricKeys) {
                        ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey rscContCapMetKeyOutput =
                                metricKeyMap.get(mk.getMetric());
                        if (rscContCapMetKeyOutput != null) {
                            // The capacity metric info acts as the map key, found by the key's
                            // metric name through the index built above.
                            rscContCapMetKeyOutput.getCapMetrics().put(capInfoMap.get(mk.getMetricName()), mk);
                        } else {
                            logger.info(String.format("No matching Resource Container Metric Key for fetched %s for resource kind key %s",
                                    mk.getMetric(), rkk.toString()));
                        }
                    }
                } else {
                    logger.warn(String.format("No Metric Keys fetched for capacity metrics %s for resource kind key %s",
                            capMetricsToSearch, rkk.toString()));
                }
            } else {
                logger.info("Empty Metric Keys to search for resource kind key " +
                        rkk.toString());
            }
        } else {
            logger.error("No capacity definition found for Resource Kind Key " + rkk.toString());
        }
        return result;
    }

    /**
     * Returns ResourceContainerCapacityMetricKey Object from ResourceContainerData for
     * getRscKindForCapacityMetricKeys.
     */
    private static ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey getResourceContainerCapacityMetricKey(
			ResourceContainerData param) {
        // Copies only the key and localized name. Sub containers and metrics are added by
        // getRscKindForCapacityMetricKeys.
        ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey result =
                new ResourceContainerCapacityMetricKeyResult.ResourceContainerCapacityMetricKey();
		result.setContainerKey(param.getKey());
		result.setLocalizedContainerName(param.getName());
        return result;
    }

    public static Set<Badge> getApplicableSubBadgesByResKind(ResourceKindKey rkk, PlatformTracer tracer) {

        // Badges a kind can show, whatever its policy. Group kinds get all nine sub badges. Other
        // kinds always get ANOMALY and COMPLIANCE. They also get the capacity badges when the
        // definition lists containers, DENSITY when it also has default-model consumers, and FAULT
        // when fault metadata exists for the kind.
        Set<Badge> result = new HashSet<Badge>();

        ResourceKindSearchParam param = new ResourceKindSearchParam();
        param.addAdapterKind(rkk.adapterKind);
        param.addResourceKind(rkk.resourceKind);

        ResourceKindRetriever retriever = new ResourceKindRetriever();

        ResourceKinds resKinds = retriever.retrieve(param, tracer);

        // A lookup that does not return exactly one kind gives an empty set, so no badge at all is
        // shown for it.
        if (resKinds.getCount() == 1) {
            ResourceKinds.ResourceKind rk = (ResourceKinds.ResourceKind) resKinds.getElements().get(0);
            if (rk.type.equals(CommonConstants.ResourceKindType.GROUP)) {
                result.add(Badge.ANOMALY);
                result.add(Badge.WORKLOAD);
                result.add(Badge.TIME_REMAINING);
                result.add(Badge.CAPACITY_REMAINING);
                result.add(Badge.STRESS);
                result.add(Badge.WASTE);
                result.add(Badge.DENSITY);
                result.add(Badge.COMPLIANCE);
                result.add(Badge.FAULT);
                return result;
            }
        } else {
            logger.warn(String.format("Zero or More than one resource kinds returned . Number of resource kind returned is %d for resouce kind %s",
                    resKinds.getCount(), rkk));
            return result;
        }

        result.add(Badge.ANOMALY);

        CapacityModelData cmd = getCapacityDefinition(rkk);

        // WORKLOAD, TIME_REMAINING, CAPACITY_REMAINING, STRESS and WASTE depend only on the kind
        // having at least one capacity container.
        if (cmd != null && cmd.getResourceContainers() != null
                && !cmd.getResourceContainers().isEmpty()) {

            result.add(Badge.WORKLOAD);
            result.add(Badge.TIME_REMAINING);
            result.add(Badge.CAPACITY_REMAINING);
            result.add(Badge.STRESS);
            result.add(Badge.WASTE);

            if(hasCapacityConsumers(rkk)){
                result.add(Badge.DENSITY);
            }
        }

        result.add(Badge.COMPLIANCE);

        if (FaultMetadata.isFaultPresent(rkk)) {
            result.add(Badge.FAULT);
        }
        return result;
    }

    /**
     * Get Sub Badges that are applicable for every resource UUID and resource
     * kind combo
     */
    public static Map<ResourceKindKey, Map<UUID, Set<Badge>>> getApplicableSubBadgesByPolicyAndMetadata(
            ApplicableSubBadgesParam param, PlatformTracer tracer) {
        assert (param != null);

        // Works in three passes. First it maps each resource to its effective policy and each
        // policy to its resources' kinds. Next it computes policy badges once per policy rather
        // than once per resource. Finally, per kind, it narrows the kind's badges by each
        // resource's policy badges.
        Map<ResourceKindKey, Map<UUID, Set<Badge>>> result =
                new HashMap<ResourceKindKey, Map<UUID, Set<Badge>>>();

        Map<UUID,UUID> resourceToPolicy = new HashMap<UUID, UUID>();
        Map<UUID, Set<ResourceKindKey>> policyToResourceKind = new HashMap<UUID, Set<ResourceKindKey>>();

        // Get the effective policy id and organize by distinct policy ids
        for (Map.Entry<ResourceKindKey, Set<UUID>> rscKindMap : param.resourceKindToUuidsMap.entrySet()) {
            for (UUID resourceUuid : rscKindMap.getValue()) {
                UUID policyId = AnalyticsEngine.getEffectivePolicyId(resourceUuid);
                // Resources without an effective policy are left out of resourceToPolicy, so later
                // they keep the full kind-based set.
                if (policyId == null) {
                    logger.warn(String.format("Null policy id obtained for resource (%s)", resourceUuid));
                    continue;
                }
                resourceToPolicy.put(resourceUuid, policyId);

                Set<ResourceKindKey> resourceKindKeys = policyToResourceKind.get(policyId);
                if (resourceKindKeys == null) {
                    resourceKindKeys = new HashSet<ResourceKindKey>();
                    policyToResourceKind.put(policyId, resourceKindKeys);
                }
                resourceKindKeys.add(rscKindMap.getKey());
            }
        }

        // Get the applicable badges for each policy per resource kind
        // once per policy id
        Map<UUID, Map<ResourceKindKey, Set<Badge>>> policyResourceKindApplicableBadges =
                getApplicableSubBadgesByPolicyAndResKinds(policyToResourceKind);

        // Now figure out the applicable badges per resource uuid and kind
        for (Map.Entry<ResourceKindKey, Set<UUID>> rscKindMap : param.resourceKindToUuidsMap.entrySet()) {
            ResourceKindKey resourceKindKey = rscKindMap.getKey();
            Set<UUID> resourceUuids = rscKindMap.getValue();

            // Get Sub Badges for a Resource Kind key and mapping of Resource Ids to effective policies
            Map<UUID, Set<Badge>> resourceToBadges = getApplicableSubBadgesByResKindAndResUUIDs(
                    resourceKindKey, resourceUuids, resourceToPolicy, policyResourceKindApplicableBadges,
                    tracer);
            result.put(resourceKindKey, resourceToBadges);
        }

        return result;
    }

    private static Map<UUID, Map<ResourceKindKey, Set<Badge>>> getApplicableSubBadgesByPolicyAndResKinds(
            Map<UUID, Set<ResourceKindKey>> policyToResourceKind) {
        // Output type is a mapping of Policy to a mapping of Resource Kind Keys to the applicable sub badges
        Map<UUID, Map<ResourceKindKey, Set<Badge>>> result =
                new HashMap<UUID, Map<ResourceKindKey,Set<Badge>>>();
        
        // For each policy, asks which of the badge-mapped element types have enabled containers
        // for each of the policy's kinds, then converts those types to badges. A null service
        // skips that policy, so its resources keep their unfiltered kind badges.
        for (Map.Entry<UUID, Set<ResourceKindKey>> policyResKnd: policyToResourceKind.entrySet()) {
            UUID policyId = policyResKnd.getKey();
            IPolicyService policyCacheService = AnalyticsEngine.getPolicyService();
            if (policyCacheService == null) {
                logger.warn(String.format("Null policy cache obtained for policy id %s", policyId));
                continue;
            }
            Map<ResourceKindKey, Set<PolicyElementType>> resourceKindPolicyElements = policyCacheService.
                    getPolicyElementsWithEnabledContainers(policyId, policyResKnd.getValue(),
                            policyToSubBadgeMap.keySet());
            Map<ResourceKindKey, Set<Badge>> applicableBadgesByPolicyAndResKind =
                    convertApplicablePolicyElementsToBadges(resourceKindPolicyElements);
            result.put(policyId, applicableBadgesByPolicyAndResKind);
        }
        return result;
    }

    private static Map<ResourceKindKey, Set<Badge>> convertApplicablePolicyElementsToBadges(
            Map<ResourceKindKey, Set<PolicyElementType>> resourceKindPolicyElements) {
        // Example: {CAPACITY_TIME_REMAINING, STRESSED} for a kind becomes {CAPACITY_REMAINING,
        // TIME_REMAINING, STRESS}. A null type set gives a null badge set, which the per-resource
        // step treats as no filter. An empty type set gives an empty badge set, which removes
        // every badge that depends on policy. A null input returns null.
        Map<ResourceKindKey, Set<Badge>> applicableBadgesByPolicyAndResKind = null;

        if (resourceKindPolicyElements != null) {
            applicableBadgesByPolicyAndResKind = new HashMap<ResourceKindKey, Set<Badge>>(
                    resourceKindPolicyElements.size());
            for (Map.Entry<ResourceKindKey, Set<PolicyElementType>> resKndPolicy: resourceKindPolicyElements
                    .entrySet()) {
                Set<Badge> applicableBadges = null;
                if (resKndPolicy.getValue() != null) {
                    applicableBadges = new HashSet<Badge>();
                    for (PolicyElementType policyElementType : resKndPolicy.getValue()) {
                        Badge applicableBadge = policyToSubBadgeMap.get(policyElementType);
                        if (applicableBadge != null) {
                            // In order to display both TimeRemaining and CapacityRemaining, the Time Remaining Sub Badge is set whenever CapacityRemaining is set.
                            applicableBadges.add(applicableBadge);
                            if (applicableBadge == Badge.CAPACITY_REMAINING) {
                                applicableBadges.add(Badge.TIME_REMAINING);
                            }                          
                        }
                    }
                }
                applicableBadgesByPolicyAndResKind.put(resKndPolicy.getKey(), applicableBadges);    
            }
        }
        return applicableBadgesByPolicyAndResKind;
    }

    /**
     * Get Sub Badges that are applicable for every resource UUID against given
     * resourcekind. Badges based on the resource kind are removed when the
     * effective policy does not enable them, except for FAULT, ANOMALY and
     * COMPLIANCE.
     */
    private static Map<UUID, Set<Badge>> getApplicableSubBadgesByResKindAndResUUIDs(ResourceKindKey rkk, Set<UUID> resourceUUIds,
            Map<UUID, UUID> resourceToPolicy, Map<UUID,
            Map<ResourceKindKey, Set<Badge>>> policyResourceKindApplicableBadges, PlatformTracer tracer) {

        assert (rkk != null);
        // Example: kind badges {ANOMALY, WORKLOAD, TIME_REMAINING, CAPACITY_REMAINING, STRESS,
        // WASTE, COMPLIANCE} with policy badges {WORKLOAD} leave {ANOMALY, WORKLOAD, COMPLIANCE}.
        // Policy badges only remove badges, never add ones the kind lacks.
        Map<UUID, Set<Badge>> rscIdsToApplicableBadgesMap = new HashMap<UUID, Set<Badge>>();
        // Computed once for the kind and copied per resource, so each resource gets its own set to
        // narrow.
        Set<Badge> subBadgesBasedOnResourceKind = getApplicableSubBadgesByResKind(rkk, tracer);

        for (UUID resourceUuid : resourceUUIds) {
            Set<Badge> applicableSubBadgesPerRsc = new HashSet<Badge>();
            applicableSubBadgesPerRsc.addAll(subBadgesBasedOnResourceKind);

            // A resource with no effective policy maps to null here. The map lookup then finds
            // nothing, and the resource keeps every kind badge.
            UUID policyId = resourceToPolicy.get(resourceUuid);

            Map<ResourceKindKey, Set<Badge>> resourceKindApplicableBadges =
                    policyResourceKindApplicableBadges.get(policyId);

            if (resourceKindApplicableBadges != null) {
                Set<Badge> subBadgePerRscForPolicy = resourceKindApplicableBadges.get(rkk);

                if (subBadgePerRscForPolicy != null) {
                    // FAULT, ANOMALY, and COMPLIANCE are not dependent on
                    // policy metadata
                    for (Badge subBadge : subBadgesBasedOnResourceKind) {
                        if (subBadge != Badge.FAULT && subBadge != Badge.ANOMALY && subBadge != Badge.COMPLIANCE) {
                            if (!subBadgePerRscForPolicy.contains(subBadge)) {
                                applicableSubBadgesPerRsc.remove(subBadge);
                            }
                        }
                    }
                }
            }
            rscIdsToApplicableBadgesMap.put(resourceUuid, applicableSubBadgesPerRsc);
        }

        return rscIdsToApplicableBadgesMap;

    }

    /**
     * Get Sub Badges that are applicable for every valid resource kind in the
     * given set, based on the resource kind only.
     */
    public static Map<ResourceKindKey, Set<Badge>> getApplicableSubBadgesByResKindList(Set<ResourceKindKey> rkkeys,
            PlatformTracer tracer) {
        // Keys that are null or have an empty adapter kind or resource kind are skipped with a
        // warning and left out of the map. Each valid key gets its kind-only badge set, with one
        // kind lookup per key.
        Map<ResourceKindKey, Set<Badge>> result = new HashMap<ResourceKindKey, Set<Badge>>();

        for (ResourceKindKey rkk : rkkeys) {

            if (rkk == null || StringUtils.isEmpty(rkk.adapterKind) ||
                    StringUtils.isEmpty(rkk.resourceKind)) {
                logger.warn("Resource Kind Key is not valid");
                continue;
            }
            result.put(rkk, getApplicableSubBadgesByResKind(rkk, tracer));
        }
        return result;
    }

    /**
     * Mutable pair of the largest workload seen so far and the instanced metric key it came from.
     * It is updated in place while the instances are scanned.
     */
    private static class WorkloadMetricKeyContainer {
        protected Double workload;
        protected MetricKey metricKey;

        public WorkloadMetricKeyContainer(Double workload, MetricKey metricKey) {
            this.workload = workload;
            this.metricKey = metricKey;
        }
    }

    /**
     * Finds, among the resource's cached instances of the container's workload metric, the
     * instanced key with the largest fresh value. Non-instanced keys and instances without a fresh
     * value are ignored. Ties keep the first one seen, because only a strictly larger value
     * replaces it. Returns null when no instanced value exists.
     */
    public static WorkloadMetricKeyContainer getWorkloadMetricKeyContainer(ResourceContainerData rscContainer,
            ResourceContainerData subRscContainer, ResourceCache rscCache, UUID resourceUUID) {
        WorkloadMetricKeyContainer maxWorkloadMetkey = null;
        String workloadMetricString;
        // A container with sub containers uses the container|sub|workload name, so subRscContainer
        // must be non-null in that case.
        if (rscContainer.getSubResourceContainers() == null || rscContainer.getSubResourceContainers().isEmpty()) {
            String containerKey = rscContainer.getKey();
            workloadMetricString = GenericContainerUtils.getQualifiedMetricName(containerKey, null,
                    CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
        } else {
            String containerKey = rscContainer.getKey();
            String subRscContainerKey = subRscContainer.getKey();
            workloadMetricString = GenericContainerUtils.getQualifiedMetricName(containerKey,
                    subRscContainerKey, CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
        }

        Collection<AttributeCache> attributeList = rscCache.getAttributeCache(
                AttributeKey.parseAttributeKey(workloadMetricString));

        if (attributeList != null) {
            // get metric key for instance with max value
            for (AttributeCache eachCache : attributeList) {
                if (eachCache == null) {
                    continue;
                }

                Double workload = (eachCache.getFreshValue(null));
                if (workload != null) {
                    MetricKey mk = eachCache.getMetricKey();
                    if (mk.isInstanced()) {

                        if (maxWorkloadMetkey == null) {
                            maxWorkloadMetkey = new WorkloadMetricKeyContainer(workload, mk);
                        } else if (maxWorkloadMetkey.workload < workload) {
                            maxWorkloadMetkey.workload = workload;
                            maxWorkloadMetkey.metricKey = mk;
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Following Metric Key %s is not instanced for resource uuid %s",
                                    mk.toString(), resourceUUID));
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Workload not found for %s for resource uuid %s",
                                eachCache.getMetricKey(), resourceUUID));
                    }
                }
            }
        } else {
            logger.warn(String.format("No Work load attribute cache exists for %s for resource uuid %s",
                    workloadMetricString, resourceUUID));
        }
        return maxWorkloadMetkey;
    }

    public static Collection<CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult> getCapacityDefinitionPerInstanceByMaxWorkLoad(
            CapacityDefinitionPerInstanceSearchParam rkMetricKeyParam) {

        // Builds the per-instance capacity definition of one resource. For every container, or for
        // every sub container where they exist, the instance with the highest workload is chosen
        // and its metric keys are built for that instance. Missing resource cache or definition
        // returns an empty collection.
        Map<String, CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult> result =
                new HashMap<String, CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult>();
        Map<String, MetricKey> batchGetMetrics = new HashMap<String, MetricKey>();

        ResourceCache rscCache = AnalyticsEngine.getLocalResourceCache(rkMetricKeyParam.resourceUUid);

        if (rscCache == null) {
            logger.error("No resource cache found for Resource UUID : " + rkMetricKeyParam.resourceUUid);
            return result.values();
        }

        CapacityModelData capacityModelData = GenericContainerUtils.getCapacityDefinition(rkMetricKeyParam.rscKindKey);

        if (capacityModelData == null) {
            logger.error("No Capacity Definition present for Resource Kind Key : " + rkMetricKeyParam.rscKindKey);
            return result.values();
        }

        // Datastore internal ids are mapped to names only for the adapter kind checked here; other
        // kinds keep their raw instance names.
        Map<String, String> datastoreNamesMap = new HashMap<String, String>();
        if (rkMetricKeyParam.rscKindKey.adapterKind.equals("VMWARE")) {
            datastoreNamesMap.putAll(initDatastoreNames());
        }

        // collect capacity definition for each container's instance that has
        // the highest workload
        for (ResourceContainerData rscContainer : capacityModelData.getResourceContainers()) {
            if (rscContainer.getSubResourceContainers() == null || rscContainer.getSubResourceContainers().isEmpty()) {

                WorkloadMetricKeyContainer maxWorkloadMetkey =
                        getWorkloadMetricKeyContainer(rscContainer, null, rscCache, rkMetricKeyParam.resourceUUid);

                if (maxWorkloadMetkey != null) {
                    populateCapacityDefinition(result,
                            BadgeResourceCache.getEffectiveInstanceName(maxWorkloadMetkey.metricKey),
                            rscContainer, null, rkMetricKeyParam.rscKindKey, datastoreNamesMap, rscCache,
                            batchGetMetrics);
                } else {
                    // With no instanced workload, the container is still reported, with
                    // uninstanced metric keys.
                    populateCapacityDefinition(result, null, rscContainer, null, rkMetricKeyParam.rscKindKey, datastoreNamesMap, rscCache,
                            batchGetMetrics);
                }
            } else {

                for (ResourceContainerData subRscContainer : rscContainer.getSubResourceContainers()) {

                    WorkloadMetricKeyContainer maxWorkloadMetkey =
                            getWorkloadMetricKeyContainer(rscContainer, subRscContainer, rscCache,
                                    rkMetricKeyParam.resourceUUid);

                    if (maxWorkloadMetkey != null) {
                        populateCapacityDefinition(result,
                                BadgeResourceCache.getEffectiveInstanceName(maxWorkloadMetkey.metricKey),
                                rscContainer, subRscContainer, rkMetricKeyParam.rscKindKey, datastoreNamesMap, rscCache,
                                batchGetMetrics);
                    } else {
                        populateCapacityDefinition(result, null, rscContainer, subRscContainer, rkMetricKeyParam.rscKindKey, datastoreNamesMap, rscCache,
                                batchGetMetrics);
                    }
                }
            }
        }

        // All keys created during conversion are resolved in one query. The answers only set the
        // property flag on those same key objects, which the results already hold.
        if (!batchGetMetrics.isEmpty()) {
            List<MetricKey> properMetricKeys = getMetricKeys(rkMetricKeyParam.rscKindKey,
                    batchGetMetrics.keySet());

            for (MetricKey mk : properMetricKeys) {
                // Looks up by string form, matching how the conversion step registered each key.
                MetricKey rmk = batchGetMetrics.get(mk.toString());

                if (rmk != null) {
                    rmk.setProperty(mk.isProperty());
                } else {
                    logger.warn(String.format("Failed to retrieve Resource kind attribute %s ", mk.toString()));
                }
            }
        }

        return result.values();
    }

    private static void populateCapacityDefinition(
            Map<String, CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult> result,
            String instanceName, ResourceContainerData resourceContainer,
            ResourceContainerData subRscContainer, ResourceKindKey rscKindKey,
            Map<String, String> datastoreNamesMap, ResourceCache rscCache,
            Map<String, MetricKey> batchGetMetrics) {
        // Creates the container's entry on first use and appends one child per sub container call.
        // The entry gets the instance name of the first call for that key, so a container with sub
        // containers carries its first sub container's max-workload instance.
        CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult capDefPerInstance = null;

        String rscContainerKey = resourceContainer.getKey();

        capDefPerInstance = result.get(rscContainerKey);

        // A container entry starts with an empty child list, while sub container entries get a
        // null one.
        if (capDefPerInstance == null) {
            capDefPerInstance =
                    convertCapDefModelToInstanceSpecificCapResContainer(resourceContainer,
                            instanceName, new ArrayList<CapacityDefinitionPerInstanceResult.
                            CapacityDefinitionPerInstanceContainerResult>(), rscKindKey, null,
                                    datastoreNamesMap, rscCache, batchGetMetrics);

            if (capDefPerInstance != null) {
                result.put(rscContainerKey, capDefPerInstance);
            } else {
                logger.warn(String.format("Could not create Resource Container Result for Resource Container %s for resource kind %s",
                        rscContainerKey, rscKindKey.toString()));
                return;
            }
        }

        if (subRscContainer != null) {
            CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult subRscCapDefn =
                    convertCapDefModelToInstanceSpecificCapResContainer(subRscContainer, instanceName, null,
                            rscKindKey, rscContainerKey, datastoreNamesMap, rscCache, batchGetMetrics);

            if (subRscCapDefn != null) {
                capDefPerInstance.subContainers.add(subRscCapDefn);
            } else {
                logger.warn(String.format("Could not create Sub Resource Container %s for Resource Container %s for resource kind %s",
                        subRscContainer.getKey(), rscContainerKey, rscKindKey.toString()));
            }
        }
    }

    private static Map<String, String>  initDatastoreNames() {
        // Maps the internal id of every cached resource matching a Datastore key without a name to
        // its display name. Instance names that are datastore ids can then be shown by name.
        Map<String, String> datastoreNamesMap = new HashMap<String, String>();
        // Map the internal ids of all datastores to their names
        IResourceDataCachingService localResourceDataCachingService =
                ControllerMain.controller.getDataServiceContainer().
                        getLocalResourceDataCachingService();
        com.vmware.statsplatform.persistence.cache.ResourceCache resourceCache =
                localResourceDataCachingService.getResourceCache();
        ResourceKey datastoreSearchResKey = new ResourceKey(null, "Datastore", "VMWARE");
        ResourceKeyUuid dsResKeyUuid = new ResourceKeyUuid(datastoreSearchResKey);
        Map<XDBDocumentID, com.vmware.statsplatform.persistence.resource.ResourceKey> matchingResourceKeys =
                resourceCache.getMatchingResourceKeys(Collections.singletonList(dsResKeyUuid), false);

        if (matchingResourceKeys != null && !matchingResourceKeys.isEmpty()) {
            for (Map.Entry<XDBDocumentID, com.vmware.statsplatform.persistence.resource.ResourceKey> matchingResourceIdKey :
                    matchingResourceKeys.entrySet()) {
                XDBDocumentID matchingResourceDocId = matchingResourceIdKey.getKey();
                com.vmware.statsplatform.persistence.resource.ResourceKey matchingResourceKey =
                        matchingResourceIdKey.getValue();
                // The key is the internal id in string form, which is how instance names are
                // compared later.
                datastoreNamesMap.put(matchingResourceDocId.getInternalId().toString(),
                        matchingResourceKey.getResourceName());
            }
        }
        return datastoreNamesMap;
    }

    private static CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult
        convertCapDefModelToInstanceSpecificCapResContainer(ResourceContainerData rscContainerData,
                String origInstanceName,
                List<CapacityDefinitionPerInstanceResult.CapacityDefinitionPerInstanceContainerResult> subContainers,
                ResourceKindKey rscKindKey, String parentResourceContainerKey,
                Map<String, String> datastoreNamesMap, ResourceCache rscCache,
                Map<String, MetricKey> batchGetMetrics) {

        // Turns one container's metrics definition into concrete metric keys and registers each
        // non-null key in batchGetMetrics. A null metrics definition leaves every key, and the
        // instance name, null.
        MetricKey capacity = null;
        MetricKey usage = null;
        MetricKey demand = null;
        MetricKey powerState = null;
        MetricKey overhead = null;
        MetricKey contention = null;
        MetricKey entitlement = null;
        MetricKey limit = null;
        MetricKey reservation = null;
        MetricKey workloadMetric = null;
        MetricKey childCount = null;
        CapacityMetricsDefinitionData metDef = rscContainerData.getMetricsDefinition();
        String instanceName = null;
        if (metDef != null) {
            // With an instance name, each alias is instanced at the position where that name sits
            // in the resource's cached capacity keys, or at position 1 by default. Without one,
            // the aliases are parsed as they are.
            if (origInstanceName != null) {
                //This could be positioned after a couple of instance ids, we cannot
                //by default assume the position of instance name as 1
                int instanceNamePosition = 1;
                // Only the capacity attribute caches are scanned to find the position; all other
                // aliases are assumed to share that layout.
                if (metDef.getCapacity() != null) {
                    Collection<AttributeCache> attributeList = rscCache.getAttributeCache(
                            AttributeKey.parseAttributeKey(metDef.getCapacity()));
                    if (attributeList != null) {
                        for (AttributeCache eachCache : attributeList) {
                            if (eachCache == null) {
                                continue;
                            }
                            MetricKey mk =  eachCache.getMetricKey();
                            if (mk != null && mk.isInstanced()) {
                                String tempInstanceName = BadgeResourceCache.getEffectiveInstanceName(mk);
                                if (tempInstanceName.equals(origInstanceName)) {
                                    Integer position = MetricKeyUtil.getFirstInstanceNamePosition(mk);
                                    if (position != null) {
                                        instanceNamePosition = position;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                capacity = getInstancedMetricKey(metDef.getCapacity(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                usage = getInstancedMetricKey(metDef.getUsage(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                demand = getInstancedMetricKey(metDef.getDemand(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                powerState = getInstancedMetricKey(metDef.getPowerState(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                overhead = getInstancedMetricKey(metDef.getOverhead(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                contention = getInstancedMetricKey(metDef.getContention(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                entitlement = getInstancedMetricKey(metDef.getEntitlement(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                limit = getInstancedMetricKey(metDef.getLimit(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                reservation = getInstancedMetricKey(metDef.getReservation(), origInstanceName,
                        rscKindKey, instanceNamePosition);
                // Child count and workload are always instanced at position 1, whatever position
                // was found for capacity.
                childCount = getInstancedMetricKey(metDef.getChildCount(), origInstanceName,
                        rscKindKey, 1);

                // Sub containers, identified by a parent key, take their workload from
                // parent|sub|workload. They may also swap an instance name that is a datastore id
                // for the datastore's name.
                if (parentResourceContainerKey != null) {
                    String workloadMetricString = GenericContainerUtils.getQualifiedMetricName(
                            parentResourceContainerKey, rscContainerData.getKey(),
                            CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
                    workloadMetric = getInstancedMetricKey(workloadMetricString, origInstanceName, rscKindKey, 1);
                    String datastoreInstanceName = datastoreNamesMap.get(origInstanceName);
                    if (datastoreInstanceName != null) {
                        instanceName = datastoreInstanceName;
                    } else {
                        instanceName = origInstanceName;
                    }
                } else {
                    String workloadMetricString = GenericContainerUtils.getQualifiedMetricName(
                            rscContainerData.getKey(), null,
                            CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
                    workloadMetric = getInstancedMetricKey(workloadMetricString, origInstanceName, rscKindKey, 1);
                    instanceName = origInstanceName;
                }
            } else {
                capacity = MetricKeyReferences.getMetricKey(metDef.getCapacity());
                usage = MetricKeyReferences.getMetricKey(metDef.getUsage());
                demand = MetricKeyReferences.getMetricKey(metDef.getDemand());
                powerState = MetricKeyReferences.getMetricKey(metDef.getPowerState());
                overhead = MetricKeyReferences.getMetricKey(metDef.getOverhead());
                contention = MetricKeyReferences.getMetricKey(metDef.getContention());
                entitlement = MetricKeyReferences.getMetricKey(metDef.getEntitlement());
                limit = MetricKeyReferences.getMetricKey(metDef.getLimit());
                reservation = MetricKeyReferences.getMetricKey(metDef.getReservation());
                childCount = MetricKeyReferences.getMetricKey(metDef.getChildCount());
                if (parentResourceContainerKey != null) {
                    String workloadMetricString = GenericContainerUtils.getQualifiedMetricName(
                            parentResourceContainerKey, rscContainerData.getKey(),
                            CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
                    workloadMetric = MetricKeyReferences.getMetricKey(workloadMetricString);
                } else {
                    String workloadMetricString = GenericContainerUtils.getQualifiedMetricName(
                            rscContainerData.getKey(), null,
                            CommonConstants.GenericObjectDefinitionEnum.WORKLOAD.getKey());
                    workloadMetric = MetricKeyReferences.getMetricKey(workloadMetricString);
                }
            }
        }

        // Children are the explicit workload breakdown kinds when the definition lists them.
        // Otherwise they are the consumer kinds minus this kind.
        List<ResourceKindKey> containerExpChildren = rscContainerData.getWorkloadBreakdownResourceKinds();
        List<ResourceKindKey> containerChildren = null;
        if (containerExpChildren != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Explicit children specified for container");
            }
            containerChildren = containerExpChildren;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Treating consumers as children for container");
            }
            containerChildren = getEffectiveResourceKinds(rscContainerData.getConsumer(), rscKindKey);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Children retrieved from container = " + containerChildren);
        }
        // Keys are registered under their string form, so a key shared by two containers is
        // resolved only once.
        if (capacity != null) {
            batchGetMetrics.put(capacity.toString(), capacity);
        }

        if (usage != null) {
            batchGetMetrics.put(usage.toString(), usage);
        }

        if (demand != null) {
            batchGetMetrics.put(demand.toString(), demand);
        }

        if (powerState != null) {
            batchGetMetrics.put(powerState.toString(), powerState);
        }

        if (overhead != null) {
            batchGetMetrics.put(overhead.toString(), overhead);
        }

        if (contention != null) {
            batchGetMetrics.put(contention.toString(), contention);
        }

        if (entitlement != null) {
            batchGetMetrics.put(entitlement.toString(), entitlement);
        }

        if (limit != null) {
            batchGetMetrics.put(limit.toString(), limit);
        }

        if (reservation != null) {
            batchGetMetrics.put(reservation.toString(), reservation);
        }

        if (childCount != null) {
            batchGetMetrics.put(childCount.toString(), childCount);
        }

        if (workloadMetric != null) {
            batchGetMetrics.put(workloadMetric.toString(), workloadMetric);
        }

        return new CapacityDefinitionPerInstanceResult.
                CapacityDefinitionPerInstanceContainerResult(
                        rscContainerData.getModel(), rscContainerData.getKey(),
                        rscContainerData.getName(), rscContainerData.getUnit(),
                        capacity, usage, demand, childCount, powerState, overhead, contention, entitlement, limit,
                        reservation, workloadMetric, subContainers, rscContainerData.getDisplayOrder(), instanceName,
                        containerChildren, rscContainerData.getConsumerResContainerKey());
    }


    /**
     * Builds the instance id string with the name at the given 1-based position, after position-1
     * separators, then lets MetricKeyUtil place it into the attribute key. Example: position 1
     * gives "inst", and position 3 gives "::inst". Position 0 gives an empty string. An empty or
     * null attribute key gives null.
     */
    private static MetricKey getInstancedMetricKey(String attributeKey, String instanceName,
            ResourceKindKey rscKindKey, int instancePosition) {
        MetricKey result = null;
        /**
         * Build the instance ids with the instance name at the given position,
         * preceded by empty instance ids
         */
        StringBuilder instanceNameDelimited = new StringBuilder();
        for (int i = 0 ; i < instancePosition; i++) {
            if (i == instancePosition -1) {
                instanceNameDelimited.append(instanceName);
            } else {
                instanceNameDelimited.append(":");
            }
        }
        if (!StringUtils.isEmpty(attributeKey)) {
            String instanceSpecificCapDetail =
                    MetricKeyUtil.constructMetricKeyFromInstanceIds(attributeKey, instanceNameDelimited.toString());
            result = MetricKey.parseMetricKey(instanceSpecificCapDetail);
        }

        return result;
    }

    /**
     * True only for a non-null container whose model name maps to the usage-only waste model. It
     * is used to drop such containers from system profile values.
     */
    private static boolean isContainerUsageOnlyWaste(ResourceContainerData container) {
        if (container != null) {
            String modelName = container.getModel();
            if (modelName != null) {
                CapacityModelType modelType = CapacityModelType.get(modelName);
                if (modelType == CapacityModelType.USAGE_ONLY_WASTE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns profile results for the profile kind, with each profile's metric key resolved
     * against the applicable kind. A LinkedHashMap keeps them ordered by case-insensitive name.
     * Null comes back when the service is missing, when the profile query does not succeed, or
     * when the applicable kind has no definition or no containers.
     */
    public static CapacityCustomProfileResult getCustomProfiles(ResourceKindKey profileResourceKindKey,
            ResourceKindKey applicableResourceKindKey) {
        CapacityCustomProfileResult result = null;

        ICustomProfileService customProfileService =
                ControllerMain.controller.getCustomProfileService();
        if (customProfileService == null) {
            return null;
        }
        CustomProfileResult profiles =
                customProfileService.getAllCustomProfilesForResourceKind(
                        profileResourceKindKey);
        if (profiles != null && profiles.isSucceeded()) {
            Map<UUID, CapacityCustomProfileResult.CapacityPerCustomProfileResult> customProfiles =
                    new LinkedHashMap<UUID, CapacityCustomProfileResult.CapacityPerCustomProfileResult>();
            CapacityModelData capDefinition = getCapacityDefinition(applicableResourceKindKey);
            if (capDefinition == null || capDefinition.getResourceContainers() == null) {
                return null;
            }

            List<CustomProfile> sortedProfiles = profiles.getCustomProfiles();
            // Sorts the list held by the profile result in place. Names are lowercased with the
            // default locale before comparing.
            Collections.sort(sortedProfiles, new Comparator<CustomProfile>() {
                @Override
                public int compare(CustomProfile p1, CustomProfile p2) {
                    return p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
                }
            });
            // Set distinctions between the computation of system profile vs custom user created metadata
            for (CustomProfile customProfile : sortedProfiles) {
                String profileMetricName;
                // System profiles use a suffixed metric name: profile "P" gives
                // "summary|capacityRemainingUsingConsumers_P", plus per-container values such as
                // "cpu|consumer.demand_P".
                if (customProfile.isSystemProfile()) {
                    profileMetricName =
                            new StringBuffer("summary|capacityRemainingUsingConsumers").append("_").
                            append(customProfile.getName()).toString();
                    List<ProfileMetricValueData> metricValues = new ArrayList<ProfileMetricValueData>();
                    String containerMetricLeaf = new StringBuffer("consumer.demand_").
                            append(customProfile.getName()).toString();
                    for (ResourceContainerData container : capDefinition.getResourceContainers()) {
                        if (container == null || isContainerUsageOnlyWaste(container)) {
                            continue;
                        }
                        if (container.isWhatIfInternal()) {
                            // if explicitly marked as internal to the console, ignore
                            continue;
                        }
                        String containerProfile = getQualifiedMetricName(
                                container.getKey(), null, containerMetricLeaf);
                        metricValues.add(new ProfileMetricValueData(
                                containerProfile, null, container.getUnit(),
                                container.getDisplayOrder()));
                        // A container that was skipped never reaches this point, so its sub
                        // containers are skipped along with it.
                        if (container.getSubResourceContainers() == null) {
                            continue;
                        }
                        for (ResourceContainerData subContainer : container.getSubResourceContainers()) {
                            if (subContainer == null || isContainerUsageOnlyWaste(subContainer)) {
                                continue;
                            }
                            if (subContainer.isWhatIfInternal()) {
                                // if explicitly marked as internal to the console, ignore
                                continue;
                            }
                            String subContainerProfile = getQualifiedMetricName(
                                    container.getKey(), subContainer.getKey(), containerMetricLeaf);
                            metricValues.add(new ProfileMetricValueData(
                                    subContainerProfile, null, subContainer.getUnit(),
                                    subContainer.getDisplayOrder()));
                        }
                    }
                    customProfile.setMetricValues(metricValues);
                } else {
                    // User profiles use the profile name as an instance id on the summary key, and
                    // their metric values are not set here.
                    profileMetricName = MetricKeyUtil.constructMetricKeyFromInstanceIds(
                            "summary|capacityRemainingUsingConsumers", customProfile.getName());
                }
                customProfiles.put(customProfile.getId(), new CapacityCustomProfileResult.
                        CapacityPerCustomProfileResult(customProfile,
                                getMetricKey(applicableResourceKindKey, profileMetricName)));
            }
            result = new CapacityCustomProfileResult(customProfiles);
        }
        return result;
    }

    public static CapacityMetricsToCollect getCapacityMetricsToCollect(ResourceKindKey resourceKindKey) {
        // Returns the cached metric keys and attribute keys to collect for a kind, computing them
        // once. A null kind returns a fresh empty object that is not cached. Any exception is
        // logged, and whatever result holds at that moment is returned.
        CapacityMetricsToCollect result = new CapacityMetricsToCollect();
        try {

            if(resourceKindKey == null){
                return result;
            }
            // The lock-free read covers the common case. Only a miss enters the class-level lock.
            result = capMetricToCollect.get(resourceKindKey);
            if(result != null){
                return result;
            }
            synchronized (GenericContainerUtils.class) {
                // The second check inside the lock makes sure only one thread builds and stores
                // the entry when several miss at once.
                if (!capMetricToCollect.containsKey(resourceKindKey)){
                    result =  new CapacityMetricsToCollect();
                    CapacityModelData cd = GenericContainerUtils.getCapacityDefinition(resourceKindKey);
                    if (cd != null) {
                        //Use hash set instead of list to avoid duplicate metric keys.
                        Set<MetricKey> metricKeys = new HashSet<MetricKey>();
                        Set<MetricKey> attrKeys = new HashSet<MetricKey>();
                        boolean isContainer = isContainer(cd);

                        if (cd != null && cd.getResourceContainers() != null) {
                            for (ResourceContainerData container : cd.getResourceContainers()) {
                                String containerKey = container.getKey();

                                // Keys of instanced containers go into both sets, attributeKeys
                                // and metricKeys.
                                if (container.getInstanced() != null && container.getInstanced()) {
                                    populateMetricKeys(attrKeys, isContainer, container, containerKey, resourceKindKey);
                                }
                                populateMetricKeys(metricKeys, isContainer, container, containerKey, resourceKindKey);

                                List<ResourceContainerData> subContainers = container.getSubResourceContainers();

                                if (subContainers != null) {
                                    for (ResourceContainerData subContainer : subContainers) {
                                        // Sub container paths are built as container|sub, the same
                                        // result getQualifiedResourceContainerKey gives for a
                                        // non-empty sub key.
                                        String subContainerKey = containerKey + "|" + subContainer.getKey();

                                        if (subContainer.getInstanced() != null && subContainer.getInstanced()) {
                                            populateMetricKeys(attrKeys, isContainer, subContainer, subContainerKey, resourceKindKey);
                                        }
                                        populateMetricKeys(metricKeys, isContainer, subContainer, subContainerKey, resourceKindKey);
                                    }
                                }
                            }
                        }

                        // The HA policy key is collected only as a metric key, not as an attribute
                        // key.
                        if (cd.getHaPolicyMetricKey() != null) {
                            metricKeys.add(MetricKeyReferences.getMetricKey(cd.getHaPolicyMetricKey()));
                            logger.info(String.format("HA Policy metric key for %s is %s.", resourceKindKey, cd.getHaPolicyMetricKey()));
                        }

                        result.metricKeys.addAll(metricKeys);
                        result.attributeKeys.addAll(attrKeys);
                    }
                    // A kind without a definition stores an empty result, so later calls are
                    // served from the map without asking the retriever again.
                    capMetricToCollect.put(resourceKindKey,result);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Resource Kind Key : " + resourceKindKey + " , Attribute List Size : " + result.attributeKeys.size()
                        + " , MetricKey List Size : " + result.metricKeys.size() + " , Result : " + result);
                    }
                    return result;
                } else {
                    return capMetricToCollect.get(resourceKindKey);
                }
            }

        } catch (Exception e) {
            logger.error(ExceptionUtils.getFullStackTrace(e));
            return result;
        }
    }
    /**
     * Whichever set the caller passes, metric or attribute, receives the keys. isContainer is
     * decided once per definition, so every container of a kind takes the same branch.
     */
    private static void populateMetricKeys(Set<MetricKey> attrKeys, boolean isContainer, ResourceContainerData container, String containerKey,  ResourceKindKey resourceKindKey) {
        CapacityMetricsDefinitionData capMetrics = container.getMetricsDefinition();

        /**
         * Collects the metric keys defined in the metrics definition of a
         * container or sub container. Demand falls back to the computed demand
         * key when no demand is specified; for containers, demand is only
         * added when there are consumers and it is not computed from them.
         */
        if (capMetrics != null) {
            // Example for a non-container kind: path "cpu|demand" without a demand alias adds
            // "cpu|demand|" followed by the computed demand key. Limit, reservation and power
            // state aliases are added when they are set.
            if(!isContainer){
                if (capMetrics.getDemand() != null) {
                    attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getDemand()));
                } else {
                    //No demand String specified, use the computed demand
                    attrKeys.add(MetricKeyReferences.getMetricKey(containerKey
                            + "|" + GeneratedMetricConstants.CapacityMetricAttributeEnum.COMPUTED_DEMAND_KEY.getKey()));
                }
                if(capMetrics.getLimit() != null){
                    attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getLimit()));
                }
                if(capMetrics.getReservation() != null){
                    attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getReservation()));
                }
                if (capMetrics.getPowerState() != null) {
                    attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getPowerState()));
                }
            } else {
                if (container.getConsumer() != null && !container.getConsumer().isEmpty() && !container.isComputeFromConsumers()) {
                    if (capMetrics.getDemand() != null) {
                        attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getDemand()));
                    } else {
                        //No demand String specified, use the computed demand
                        attrKeys.add(MetricKeyReferences.getMetricKey(containerKey
                                + "|" + GeneratedMetricConstants.CapacityMetricAttributeEnum.COMPUTED_DEMAND_KEY.getKey()));
                    }
                }

                if(capMetrics.getOverhead() != null){
                    attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getOverhead()));
                }
            }
            // Consumption unit count, capacity, dedicated-resource, buffer percent and resource
            // count keys are collected in both branches.
            if(capMetrics.getCapacityConsumptionUnitCount() != null){
                attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getCapacityConsumptionUnitCount()));
            }
            if(capMetrics.getCapacity() != null){
                attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getCapacity()));
            }

            if (capMetrics.getIsDedicatedResourceMetricKey() != null) {
                attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getIsDedicatedResourceMetricKey()));
            }
            if (capMetrics.getBufferPercentMetricKey() != null) {
                attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getBufferPercentMetricKey()));
            }
            if (capMetrics.getResourceCountMetricKey() != null) {
                attrKeys.add(MetricKeyReferences.getMetricKey(capMetrics.getResourceCountMetricKey()));
            }
        }
    }

    private static boolean isContainer(CapacityModelData cd) {
        //The definition is a container if any container or sub container has consumers
        if (cd != null && cd.getResourceContainers() != null) {
            List<ResourceContainerData> containers = cd.getResourceContainers();
            for(ResourceContainerData container : containers){
                // One container or sub container with consumers makes the whole kind a container
                // for getMetricKeysForDataRetrieval and getCapacityMetricsToCollect.
                if (container.getConsumer() != null && container.getConsumer().size() != 0) {
                    return true;
                } else {
                    List<ResourceContainerData> subContainers = container.getSubResourceContainers();
                    if (subContainers != null && subContainers.size() > 0) {
                        for (ResourceContainerData subCont : subContainers) {
                            if (subCont.getConsumer() != null && subCont.getConsumer().size() != 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


}
