package com.galvarex.alive.rmi;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.rmi.AnalyticsControlInterface;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.policy.IPolicyService;
import com.vmware.vcops.analytics.statsprovider.StatsProviderManager;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderManagerImpl;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefField;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefFilterGroup;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefQuerySpec;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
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
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefField;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefFilterGroup;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefQuerySpec;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Implementation of analytics remote interface
 * 
 */
public class AnalyticsControlServer implements AnalyticsControlInterface {
	
	private static final Logger logger = Logger.getLogger(AnalyticsControlServer.class);
	private AuthorizationChecker authChecker;

	/**
	 * Constructor
	 * 
	 * @param authChecker
	 */
	public AnalyticsControlServer(AuthorizationChecker authChecker) {
		this.authChecker = authChecker;
	}
	
	/**
	 * Checks whether analytics API is available for request
	 * 
	 * @return true if analytics API is available
	 */
	@Override
	public boolean isInterfaceAvailable() {
		// This always reports available. Any reachable instance of this server answers true.
		return true;
	}
	
	/**
	 * Sets collector down
	 * 
	 * @param collResId
	 * @param collectorAirId
	 * @param resourceAdapterMap
	 */
	@Override
	public void setCollectorDown(int collResId, int collectorAirId, Map<Integer, Set<Integer>> resourceAdapterMap) {
		AnalyticsEngine.setCollectorDown(collResId, collectorAirId, resourceAdapterMap);
	}

	/**
	 * Adds event
	 * 
	 * @param resourceId
	 * @param event
	 */
	@Override
	public boolean addEvent(Integer resourceId, EventBase event) {
		// Only the event is forwarded to the engine.
		return AnalyticsEngine.addEvent(event);
	}

	/**
	 * Adds/removes parent-child relationship
	 * 
	 * @param parentId
	 * @param parentUuid
	 * @param childUuids
	 * @param add
	 */
	@Override
	public void addRemoveParentChildRelationship(Integer parentId, UUID parentUuid, Collection<UUID> childUuids, boolean add) {
		// The boolean add selects whether the children are attached to or detached from the parent
		// UUID.
		AnalyticsEngine.addRemoveChildren(parentUuid, childUuids, add);
	}
	
	/**
	 * Sets parent-child relationship
	 * 
	 * @param parentId
	 * @param parentUuid
	 * @param childUuids
	 */
	@Override
	public void setParentChildRelationship(Integer parentId, UUID parentUuid, Collection<UUID> childUuids) {
		AnalyticsEngine.setChildren(parentUuid, childUuids);
	}
	
	/**
	 * Removes caches for given resource ids
	 * 
	 * @param resourceIds
	 */
	@Override
	public void removeResourceCaches(Collection<Integer> resourceIds, long time) {
		// The time is handed to the engine together with the ids whose caches are cleared.
		AnalyticsEngine.clearResourceCache(resourceIds, time);
	}
	
	/**
	 * Loads caches for resources with given attribute ids
	 * 
	 * @param resourceAttrIds
	 */
	@Override
	public void loadResourceAttributeCaches(Map<Integer, Set<Integer>> resourceAttrIds) {
		AnalyticsEngine.loadResourceAttributeCaches(resourceAttrIds);
	}
	
	/**
	 * Loads caches of given resources
	 * 
	 * @param resourceIds
	 * @param force
	 */
	@Override
	public void loadResourceCaches(Collection<Integer> resourceIds, boolean force) {
		AnalyticsEngine.loadResourceCaches(resourceIds, force);
	}

	/**
	 * Updates renamed resources
	 * 
	 * @param renamedResources
	 */
	@Override
	public void updateRenamedResources(Map<Integer, String> renamedResources) {
		AnalyticsEngine.updateRenamedResources(renamedResources);
	}
	
	/**
	 * Adds or removes adapter instances in analytics
	 * 
	 * @param resourceAdapterMap
	 * @param add
	 */
	@Override
	public void addOrRemoveAdapterInstances(Map<Integer, Set<Integer>> resourceAdapterMap, boolean add) {
		// resourceAdapterMap must not be null: its size is read for this log line before the
		// engine is called.
		logger.info((add ? "addAdapterInstances" : "removeAdapterInstances") + " -> resource count" + resourceAdapterMap.size());
		// The boolean picks the action: true sends ADD and false sends REMOVE, both through the
		// same engine call.
		AnalyticsEngine.updateAdapterInstances(resourceAdapterMap, add ? CommonConstants.StatusActionTypeEnum.ADD : CommonConstants.StatusActionTypeEnum.REMOVE, false);
	}

	/**
	 * Sends canceled alerts to all plugins
	 * 
	 * @param resourceIds
	 * @param alertIds
	 * @param cancelTime 
	 */
	@Override
	public void sendCanceledAlertForAllPlugins(Set<Integer> resourceIds, Set<UUID> alertIds, long cancelTime) {
		AnalyticsEngine.sendCanceledAlertForAllPlugins(resourceIds, alertIds, cancelTime);
	}


	/**
	 * Gets policy for given id
	 * 
	 * @param policyId
	 * @return
	 */
	@Override
	public Policy getPolicyById(UUID policyId) {
		return AnalyticsEngine.getPolicyService().getPolicyById(policyId);
	}

	/**
	 * Gets all the policy elements of the given resource kind key whose types match the given element types
	 * @param policyId
	 * @param resourceKindKey
	 * @return
	 */
	@Override
	public Policy getPolicyElements(UUID policyId, ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes){
		// This form passes no uncommitted local changes and delegates to the four-argument
		// overload.
		return getPolicyElements(policyId, resourceKindKey, policyElementTypes, null);
	}
	
	@Override
	public Policy getPolicyElements(UUID policyId, ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes, 
			Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange){
		// This goes to the engine directly and not through the policy service like most of the
		// policy calls in this class.
		return AnalyticsEngine.getPolicyElements(policyId, resourceKindKey, policyElementTypes, unCommittedLocalChange);
	}
	
	/**
	 * Get certain policy elements of a policy
	 * @param policyId
	 * @param request
	 * @return
	 */
	@Override
	public Policy getPackagePolicyElements(UUID policyId, Map<PolicyElementType, Set<ResourceKindKey>> request) {
		return AnalyticsEngine.getPolicyService().getPackagePolicyElements(policyId, request);
	}
	
	/**
	 * Gets the effective policy id for a resource
	 * @param resourceId
	 * @return
	 */
	@Override
	public UUID getEffectivePolicyId(UUID resourceId){
		return AnalyticsEngine.getEffectivePolicyId(resourceId);
	}
	
	/**
	 * Gets effective policy IDs for given resources
	 * 
	 * @param resourceIds
	 * @return
	 */
	@Override
	public Map<UUID, UUID> getEffectivePolicyIds(Set<UUID> resourceIds){
		return AnalyticsEngine.getEffectivePolicyIds(resourceIds);
	}
	
	/**
	 * Gets effective policy IDs for given resources
	 * 
	 * @param resourceIds
	 * @return
	 */
	@Override
	public Map<Integer, UUID> getEffectivePolicyByIntIds(Set<Integer> resourceIds){
		return AnalyticsEngine.getEffectivePolicyByIntIds(resourceIds);
	}
	
	/**
	 * Gets default policy element of the given resource kind key 
	 * @param resourceKindKey
	 * @param policyElementType
	 * @return
	 */
	@Override
	public Policy getPolicyElementDefaultValue(ResourceKindKey resourceKindKey, PolicyElementType policyElementType){
		return AnalyticsEngine.getPolicyElementDefaultValue(resourceKindKey, policyElementType);
	}
	
	/**
	 * Gets default policy element of the given resource kind key 
	 * @param resourceKindKey
	 * @param policyElementTypes
	 * @return
	 */
	@Override
	public Policy getPolicyElementDefaultValues(ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes){
		return AnalyticsEngine.getPolicyElementDefaultValues(resourceKindKey, policyElementTypes);
	}
	
	
	/**
	 * Finds the internal id list with name partially matching
	 * 
	 * @param info The name text to match
	 * @return ids of the matching alert definitions, including deleted ones
	 */	
	@Override
	public Set<String> searchAlertDefinitionByName(String info) {
		// The default is a substring match, so any definition whose name contains the text is
		// returned.
		return searchAlertDefinitionByName(info, QueryCompareOperator.CONTAINS_TXT);
	}
	
	
	/**
	 * Finds the internal id list with name matching the requested criteria
	 * 
	 * @param info The name text to match
	 * @param operator The comparison operator
	 * @return ids of the matching alert definitions, including deleted ones
	 */	
	@Override
	public Set<String> searchAlertDefinitionByName(String info, QueryCompareOperator operator) { 
		
		AlertDefFilterGroup.AlertDefFilterGroupBuilder builder = AlertDefFilterGroup.builder();
        // The name filter takes a single value, the text passed in. The operator decides whether
        // it is matched as a substring or by some other comparison.
        builder.addFilter(new Filter(AlertDefField.name, operator, new String[] {info} ));

        AlertDefQuerySpec spec = new AlertDefQuerySpec(builder.build());
        // Deleted alert definitions are matched too, so the returned ids can point at definitions
        // that are no longer active.
        spec.setQueryDeleted(true);

        // The query result must not be null, since the list is read from it directly; the list
        // itself may be null and is checked below.
        List<AlertDefinition> alertDefinitions = AlertDefinitionCache.getInstance().queryAlertDef(spec).getAlertDefinitionArrayList();
        // Ids go into a set, so duplicates collapse and the order from the cache is not kept.
        Set<String> alertDefIds = new HashSet<String>();

        // A null list gives an empty set, so callers always get a set back and never null.
        if (alertDefinitions != null) {
        	for (AlertDefinition ad : alertDefinitions) {
        		alertDefIds.add(ad.getId());
        	}
        }
		
		return alertDefIds;
	}
	
	
	/**
	 * Handles problem name by locale
	 * 
	 */
	@Override
	public String getLocalizedProblemName(String alertDefId) {
		// The id is looked up as a one-element collection. A null map or a missing entry both give
		// null to the caller.
		Map<String, AlertDefinition> result = AlertDefinitionCache.getInstance().getLocalizedAlertDefinitions(Collections.singleton(alertDefId));
		if (result != null) {
			AlertDefinition ad = result.get(alertDefId);
			if (ad != null) {
				return ad.getName();
			}
		}
		return null;
	}
	
	/**
	 * Handles symptom name by locale
	 * 
	 */
	@Override
	public String getLocalizedSymptomName(String sympDefId) {
		// The id is looked up as a one-element collection. A null map or a missing entry both give
		// null.
		Map<String, SymptomDefinition> result = SymptomDefinitionCache.getInstance().getLocalizedSymptomDefinitions(Collections.singleton(sympDefId));
		if (result != null) {
			SymptomDefinition sd = result.get(sympDefId);
			if (sd != null) {
				return sd.getName();
			}
		}
		return null;
	}
	
	/**
	 * Handles problem names by locale
	 * 
	 */
	@Override
	public Map<String, String> getLocalizedProblemNames(Collection<String> alertDefIds) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, AlertDefinition> alertDefs = AlertDefinitionCache.getInstance().getLocalizedAlertDefinitions(alertDefIds);
		// This relies on the cache returning a map and not null. The single-id variant above
		// checks for null, but this loop does not.
		for (Map.Entry<String, AlertDefinition> entry : alertDefs.entrySet()) {		
			AlertDefinition alertDef = entry.getValue();
			// Ids whose definition is null are left out, so the result can hold fewer keys than
			// were asked for and never maps an id to null.
			if(alertDef != null) {
				result.put(entry.getKey(), alertDef.getName());
			}
		}
		return result;
	}

	/**
	 * Handles symptom names by locale
	 * 
	 */
	@Override
	public Map<String, String> getLocalizedSymptomNames(Collection<String> sympDefIds) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, SymptomDefinition> sympDefs = SymptomDefinitionCache.getInstance().getLocalizedSymptomDefinitions(sympDefIds);
		// This relies on the cache returning a map and not null, and only the ids of found
		// definitions end up in the result.
		for (Map.Entry<String, SymptomDefinition> entry : sympDefs.entrySet()) {		
			SymptomDefinition sympDef = entry.getValue();
			if(sympDef != null) {
				result.put(entry.getKey(), sympDef.getName());
			}
		}
		return result;
	}
	
	/**
	 * Reports added metrics to the policy cache
	 * @param metricAttributeInfos
	 */
    @Override
    public void policyReportMetricAdd(Set<MetricAttributeInfo> metricAttributeInfos) {
        AnalyticsEngine.getPolicyCache().reportMetricAdd(metricAttributeInfos);
    }

    /**
	 * Reports described adapters to the policy cache
	 * @param adapterKinds
	 */
	@Override
	public void policyReportAdapterDescribed(Set<String> adapterKinds) {
		// If no policy cache exists yet, the report is dropped and no exception is thrown.
		if (AnalyticsEngine.getPolicyCache() != null) {
			AnalyticsEngine.getPolicyCache().reportAdapterDescribed(adapterKinds);
		}
	}

	/**
	 * Reports removed adapter kinds to the policy cache
	 * @param adapterKinds
	 */
	@Override
	public void policyReportAdapterKindRemoved(Set<String> adapterKinds) {
		// If no policy cache exists yet, the removal report is dropped and no exception is thrown.
		if (AnalyticsEngine.getPolicyCache() != null) {
			AnalyticsEngine.getPolicyCache().reportAdapterKindRemoved(adapterKinds);
		}
	}

    /**
	 * Reports super metric updates to the policy cache
	 * @param superMetricIds
	 * @param isDelete
	 */
   public void policyReportSuperMetricUpdate(Set<UUID> superMetricIds, boolean isDelete) {
       AnalyticsEngine.getPolicyCache().reportSuperMetricUpdate(superMetricIds, isDelete);
   }


   public void policyReportCustomProfileUpdate(Set<UUID> customProfileIds, boolean isDelete) {
       AnalyticsEngine.getPolicyCache().reportCustomProfileUpdate(customProfileIds, isDelete);
   }

    /**
	 * Gets default threshold list of a symptom
	 * @param policyId
	 * @param resourceKindKey
	 * @param symptomId
	 * @return
	 */
	@Override
	public SymptomThreshold getSymptomDefaultThreshold(UUID policyId, ResourceKindKey resourceKindKey, String symptomId){
		return AnalyticsEngine.getPolicyService().getSymptomDefaultThreshold(policyId, resourceKindKey, symptomId);
	}

	/**
	 * Gets package entry count map for a give local change 
	 * @param policyId
	 * @param unCommittedLocalChange
	 * @return
	 */
    @Override
	public Map<PolicyElementType, Map<PackageEntryCountType, Integer>> getPolicyPackageEntryCountInfo(UUID policyId, long version,
    		Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		return AnalyticsEngine.getPolicyService().getPolicyPackageEntryCountInfo(policyId, version, unCommittedLocalChange, isCreate);
	}

	/**
	 * Gets policy element counts per resource kind
	 * @param policyId
	 * @param unCommittedLocalChange
	 * @return
	 */
	@Override
	public Map<ResourceKindKey, Integer> getPolicyElementCountInfo(UUID policyId,
			Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		return AnalyticsEngine.getPolicyService().getPolicyElementCountInfo(policyId, unCommittedLocalChange, isCreate);
	}

	/**
	 * 	Gets the package types per resource kind
	 * @param policyId
	 * @return
	 */
	@Override
	public Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementTypeInfo(UUID policyId, long version, 
			Set<ResourceKindKey> resourceKindKeys, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		return AnalyticsEngine.getPolicyService().getPolicyElementTypeInfo(policyId, version, resourceKindKeys, unCommittedLocalChange, isCreate);
	}

	/**
	 * Gets policy element details for one resource kind for different package types
	 * @param policyId
	 * @param resourceKindKey
	 * @return
	 */
	@Override
	public Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, ResourceKindKey resourceKindKey) {
		// This form passes no uncommitted local changes and isCreate false, and delegates to the
		// full overload.
		return getPolicyElementDetails(policyId, resourceKindKey, null, false);
	}

	@Override
	public Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, 
			ResourceKindKey resourceKindKey, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		return AnalyticsEngine.getPolicyService().getPolicyElementDetails(policyId, resourceKindKey, unCommittedLocalChange, isCreate);
	}

	/**
	 * Get policy elements for one package type and all resource kinds
	 * @param policyId
	 * @param policyElementType
	 * @return
	 */
	@Override
	public Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId, PolicyElementType policyElementType) {
		// This form passes no uncommitted local changes for the per-type lookup.
		return getPolicyElementDetails(policyId, policyElementType, null);
	}
	
	@Override
	public Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId, PolicyElementType policyElementType, 
			 Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
		return AnalyticsEngine.getPolicyService().getPolicyElementDetails(policyId, policyElementType, unCommittedLocalChange);
	}

	/**
	 * Get referring object names and ids for a policy element
	 * @param policyId
	 * @param policyElementType
	 * @param resourceKindKey
	 * @param id
	 * @return
	 */
	@Override
	public Map<String, String> getReferringObjects(UUID policyId,
			PolicyElementType policyElementType,
			ResourceKindKey resourceKindKey, String id) {
		return AnalyticsEngine.getPolicyService().getReferringObjects(policyId, policyElementType, resourceKindKey, id);
	}

	/**
	 * Get paginated policy package list
	 * @param policyId
	 * @param policyElementType
	 * @param packageSearchParam
	 * @return
	 */
	@Override
	public List<PackageItem> getPaginatedPolicyPackageData(UUID policyId, long version, PolicyElementType policyElementType, PackageSearchParam packageSearchParam,
			Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		// The last argument is false, so badge symptoms are left out. The badge-symptom variant
		// below makes the same call with true.
		return AnalyticsEngine.getPolicyService().getPaginatedPolicyPackageData(policyId, version, policyElementType, packageSearchParam, unCommittedLocalChange, isCreate, false);
	}

	/**
	 * Get paginated policy symptom list including badge symptoms
	 * @param policyId
	 * @param packageSearchParam
	 * @return
	 */
	@Override
	public List<PackageItem> getPaginatedPolicySymptomDataWithBadgeSymptoms(UUID policyId, long version, PackageSearchParam packageSearchParam,
			Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		// Same call as the paginated package data above, with the type fixed to SYMPTOM and the
		// trailing flag set to true so that badge symptoms are included.
		return AnalyticsEngine.getPolicyService().getPaginatedPolicyPackageData(policyId, version, PolicyElementType.SYMPTOM, packageSearchParam, unCommittedLocalChange, isCreate, true);
	}

	@Override
	public Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, Symptom>> getBadgeSymptoms(UUID policyId, Long version,
			Set<ResourceKindBadge> resourceKindBadges, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
		return AnalyticsEngine.getPolicyService().getBadgeSymptoms(policyId, version, resourceKindBadges, unCommittedLocalChange, isCreate);
	}

	@Override
	public Set<UUID> getPolicyIdsForEnabledPackageType(PolicyElementType policyElementType, String id) {
		return AnalyticsEngine.getPolicyService().getPolicyIdsForEnabledPackageType(policyElementType, id);
	}

	@Override
	public Map<UUID, Set<UUID>> getPolicyIdsForEnabledSuperMetrics(Set<UUID> superMetricIds) {
		return AnalyticsEngine.getPolicyService().getPolicyIdsForEnabledSuperMetrics(superMetricIds);
	}

	
	/**
	 * Get the Dt-enabled attribute ids by policy id and resource kind
	 * 
	 * @param policyIds
	 * @return
	 */
	@Override
	public Map<UUID, Map<ResourceKindKey, Set<String>>> getDtEnabledAttributeIds(Set<UUID> policyIds) {
		return AnalyticsEngine.getPolicyService().getDtEnabledAttributeIds(policyIds);
	}
	
	@Override
	public void getActivePolicyAssociationCount(List<ActivePolicy> activePolicyList) {
		AnalyticsEngine.getEffectivePolicyManager().getActivePolicyAssociationCount(activePolicyList);
	}
	
	@Override
	public List<AffectedResourceItem> getPaginatedAffectedResources(UUID policyId, AffectedResourceSearchParam searchParam) {
		return AnalyticsEngine.getEffectivePolicyManager().getPaginatedAffectedResources(policyId, searchParam);
	}

	@Override
	public UUID getDefaultPolicyId() {
		return AnalyticsEngine.getDefaultPolicyId();
	}

	@Override
	public boolean waitForPolicyCacheInitialized() {
    	IPolicyService policyCacheService = AnalyticsEngine.getPolicyService();
    	// A missing policy service gives false and not an exception, so this can be called before
    	// the engine has set one up.
    	return policyCacheService == null ? false : policyCacheService.waitForPolicyCacheInitialized();
	}

	@Override
	public boolean waitForPolicyCacheUpdate(UUID policyId, long version) {
		// The wait is keyed by policy id and version, and the boolean result comes from the policy
		// service.
		return AnalyticsEngine.getPolicyService().waitForCacheUpdate(policyId, version);
	}
	
	@Override
	public void reLoadPolicyCache() {
		AnalyticsEngine.getPolicyCache().reLoadPolicyCache();
	}
	
	/**
	 * @return the authorization checker
	 */
	public AuthorizationChecker getAuthChecker() {
		return authChecker;
	}

	/**
	 * @param authChecker the authorization checker to set
	 */
	public void setAuthChecker(AuthorizationChecker authChecker) {
		this.authChecker = authChecker;
	}

	/**
	 * Finds the internal id list of the symptom definitions with name matching partially
	 * 
	 * @param info The name text to match
	 * @return ids of the matching symptom definitions, including deleted ones
	 */	
	@Override
	public Set<String> searchSymptomDefinitionByName(String info) {
		// The default is a substring match on the symptom definition name.
		return searchSymptomDefinitionByName(info, QueryCompareOperator.CONTAINS_TXT);
	}
	
	/**
	 * Finds the internal id list of the symptom definitions with name matching requested criteria
	 * 
	 * @param info The name text to match
	 * @param operator The comparison operator
	 * @return ids of the matching symptom definitions, including deleted ones
	 */	
	@Override
	public Set<String> searchSymptomDefinitionByName(String info, QueryCompareOperator operator) { 
		
		SymptomDefFilterGroup.SymptomDefFilterGroupBuilder builder = SymptomDefFilterGroup.builder();
        // The name filter takes one value, matched with the given operator, in the same way as the
        // alert definition search.
        builder.addFilter(new Filter(SymptomDefField.name, operator, new String[] {info} ));

        SymptomDefQuerySpec spec = new SymptomDefQuerySpec(builder.build());
        // Deleted symptom definitions are matched too, so the returned ids can include ones that
        // are no longer active.
        spec.setQueryDeleted(true);
        
        // The query result must not be null, since the list is read from it directly; a null list
        // is handled below and gives an empty set.
        List<SymptomDefinition> symptomDefinitions = SymptomDefinitionCache.getInstance().querySymptomDef(spec).getSymptomDefinitionArrayList();
        // Ids are collected into a set, so duplicates collapse and the order is not kept.
        Set<String> symptomDefIds = new HashSet<String>();

        if (symptomDefinitions != null) {
        	for (SymptomDefinition sd : symptomDefinitions) {
        		symptomDefIds.add(sd.getId());
        	}
        }
		
		return symptomDefIds;
	}
	
	
	/**
	 * Checks whether the alert definition is enabled in the given policy for the resource kind
	 * @param policyId
	 * @param resourceKindKey
	 * @param alertDefinitionId
	 * @return
	 */
	@Override
	public Boolean isAlertAutomationStateEnabled(UUID policyId, ResourceKindKey resourceKindKey, String alertDefinitionId){
		return AnalyticsEngine.getPolicyService().isAlertAutomationStateEnabled(policyId, resourceKindKey, alertDefinitionId);
	}

    /**
     * Gets packaged statistics and sends them.
     * @return
     */

    public PlatformResult sendPDRSStats() {
        // A new stats manager is built on every call on top of the local resource data caching
        // service. AnalyticsMain.analytics must already be set up here, or the chained calls
        // throw.
        StatsProviderManager statsProviderManager =
                new StatsProviderManagerImpl(AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService());
        return statsProviderManager.sendStats();
    }
}
