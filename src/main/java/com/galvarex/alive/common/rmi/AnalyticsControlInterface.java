/*
 * Declares control calls for resource caches, parent-child relationships, events, alerts and
 * policy queries, counts, pages and cache waits. AnalyticsControlClient builds function names from
 * this interface's simple name plus a method name. The names of this interface and of addEvent,
 * loadResourceAttributeCaches and loadResourceCaches are therefore part of what that client sends.
 * Several policy queries come in overload pairs. The longer form adds a map of uncommitted local
 * changes, keyed by resource kind key and then by element type, and some of them also add an
 * isCreate flag.
 */
package com.galvarex.alive.common.rmi;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.policy.ActivePolicy;
import com.vmware.vcops.platform.api.model.policy.PackageEntryCountType;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementDetail;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.affectedResource.AffectedResourceItem;
import com.vmware.vcops.platform.api.model.policy.affectedResource.AffectedResourceSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeInfo;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Control calls that other members send to the analytics members, served there by AnalyticsControlServer
 * through the platform function handler.
 */
public interface AnalyticsControlInterface {

    boolean isInterfaceAvailable();

    /**
     * resourceAdapterMap maps an Integer to a set of Integers, the same shape that
     * addOrRemoveAdapterInstances takes.
     */
    void setCollectorDown(int collResId, int collectorAirId, Map<Integer, Set<Integer>> resourceAdapterMap);

    /**
     * Takes the resource id separately from the event. AnalyticsControlClient.addEvent sends only
     * the event, with a region key built from event.getResId(), and discards the boolean.
     */
    boolean addEvent(Integer resourceId, EventBase event);

    /**
     * One call covers both directions, and add selects which. The parent is given both as an
     * Integer id and as a UUID, while the children are UUIDs only.
     */
    void addRemoveParentChildRelationship(Integer parentId, UUID parentUuid, Collection<UUID> childUuids, boolean add);

    /**
     * Same parameters as addRemoveParentChildRelationship, without the add flag.
     */
    void setParentChildRelationship(Integer parentId, UUID parentUuid, Collection<UUID> childUuids);

    /**
     * A single time value applies to every id in the collection.
     */
    void removeResourceCaches(Collection<Integer> resourceIds, long time);

    void loadResourceAttributeCaches(Map<Integer, Set<Integer>> resourceAttrIds);

    /**
     * The client sends the ids as the region argument and force as the only extra argument.
     */
    void loadResourceCaches(Collection<Integer> resourceIds, boolean force);

    void updateRenamedResources(Map<Integer, String> renamedResources);

    /**
     * One add flag applies to every entry of the map.
     */
    void addOrRemoveAdapterInstances(Map<Integer, Set<Integer>> resourceAdapterMap, boolean add);

    /**
     * One cancelTime applies to all the given resource ids and alert ids together.
     */
    void sendCanceledAlertForAllPlugins(Set<Integer> resourceIds, Set<UUID> alertIds, long cancelTime);

    Policy getPolicyById(UUID policyId);

    Policy getPolicyElements(UUID policyId, ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes);

    /**
     * Takes the three-argument overload's parameters plus the uncommitted change map, with no
     * isCreate flag.
     */
    Policy getPolicyElements(UUID policyId, ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange);

    /**
     * request maps each element type to the set of resource kind keys asked for under it.
     */
    Policy getPackagePolicyElements(UUID policyId, Map<PolicyElementType, Set<ResourceKindKey>> request);

    UUID getEffectivePolicyId(UUID resourceId);

    /**
     * Set form of getEffectivePolicyId, returning a map keyed by resource UUID.
     */
    Map<UUID, UUID> getEffectivePolicyIds(Set<UUID> resourceIds);

    /**
     * Same lookup keyed by Integer resource ids instead of UUIDs.
     */
    Map<Integer, UUID> getEffectivePolicyByIntIds(Set<Integer> resourceIds);

    Policy getPolicyElementDefaultValue(ResourceKindKey resourceKindKey, PolicyElementType policyElementType);

    /**
     * Set form of getPolicyElementDefaultValue; both return a Policy object.
     */
    Policy getPolicyElementDefaultValues(ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes);

    Set<String> searchAlertDefinitionByName(String info);

    /**
     * Adds a QueryCompareOperator for matching info, which the one-argument form does not take.
     */
    Set<String> searchAlertDefinitionByName(String info, QueryCompareOperator operator);

    String getLocalizedProblemName(String alertDefId);

    String getLocalizedSymptomName(String sympDefId);

    Map<String, String> getLocalizedProblemNames(Collection<String> alertDefIds);

    /**
     * Collection form of getLocalizedSymptomName, returning one entry per key.
     */
    Map<String, String> getLocalizedSymptomNames(Collection<String> sympDefIds);

    void policyReportMetricAdd(Set<MetricAttributeInfo> metricAttributeInfos);

    void policyReportAdapterDescribed(Set<String> adapterKinds);

    void policyReportAdapterKindRemoved(Set<String> adapterKinds);

    SymptomThreshold getSymptomDefaultThreshold(UUID policyId, ResourceKindKey resourceKindKey, String symptomId);

    /**
     * Returns counts per element type and per count type. version is a primitive long here, while
     * getBadgeSymptoms takes a boxed Long.
     */
    Map<PolicyElementType, Map<PackageEntryCountType, Integer>> getPolicyPackageEntryCountInfo(UUID policyId, long version, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    Map<ResourceKindKey, Integer> getPolicyElementCountInfo(UUID policyId, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementTypeInfo(UUID policyId, long version, Set<ResourceKindKey> resourceKindKeys, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, ResourceKindKey resourceKindKey);

    Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, ResourceKindKey resourceKindKey, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    /**
     * Overload keyed by a single element type that returns details per resource kind, the reverse
     * of the ResourceKindKey form above.
     */
    Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId, PolicyElementType policyElementType);

    Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId, PolicyElementType policyElementType, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange);

    Map<String, String> getReferringObjects(UUID policyId, PolicyElementType policyElementType, ResourceKindKey resourceKindKey, String id);

    /**
     * Paging and search input come in packageSearchParam, and one element type selects the
     * package.
     */
    List<PackageItem> getPaginatedPolicyPackageData(UUID policyId, long version, PolicyElementType policyElementType, PackageSearchParam packageSearchParam, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    List<PackageItem> getPaginatedPolicySymptomDataWithBadgeSymptoms(UUID policyId, long version, PackageSearchParam packageSearchParam, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, Symptom>> getBadgeSymptoms(UUID policyId, Long version, Set<ResourceKindBadge> resourceKindBadges, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);

    Set<UUID> getPolicyIdsForEnabledPackageType(PolicyElementType policyElementType, String id);

    /**
     * Returns, for each given super metric id, a set of policy UUIDs.
     */
    Map<UUID, Set<UUID>> getPolicyIdsForEnabledSuperMetrics(Set<UUID> superMetricIds);

    Map<UUID, Map<ResourceKindKey, Set<String>>> getDtEnabledAttributeIds(Set<UUID> policyIds);

    /**
     * Returns nothing, and its only input is the list of ActivePolicy objects.
     */
    void getActivePolicyAssociationCount(List<ActivePolicy> activePolicyList);

    List<AffectedResourceItem> getPaginatedAffectedResources(UUID policyId, AffectedResourceSearchParam searchParam);

    UUID getDefaultPolicyId();

    boolean waitForPolicyCacheInitialized();

    /**
     * Waits for a given policy id and version, where waitForPolicyCacheInitialized takes no
     * arguments.
     */
    boolean waitForPolicyCacheUpdate(UUID policyId, long version);

    void reLoadPolicyCache();

    Set<String> searchSymptomDefinitionByName(String info);

    Set<String> searchSymptomDefinitionByName(String info, QueryCompareOperator operator);

    /**
     * Boxed Boolean result, unlike the primitive booleans of the other predicates here.
     */
    Boolean isAlertAutomationStateEnabled(UUID policyId, ResourceKindKey resourceKindKey, String alertDefinitionId);

    /**
     * A single isDelete flag applies to every id in the set. policyReportCustomProfileUpdate below
     * has the same shape.
     */
    void policyReportSuperMetricUpdate(Set<UUID> superMetricIds, boolean isDelete);

    void policyReportCustomProfileUpdate(Set<UUID> customProfileIds, boolean isDelete);

    /**
     * The only call in this interface that returns a PlatformResult.
     */
    PlatformResult sendPDRSStats();
}
