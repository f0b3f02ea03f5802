/*
 * Rebuilds the computed policy cache and the helper cache, reusing earlier results where nothing
 * relevant changed. computeCache splits the shared map of pending updates into whole-policy
 * updates and package updates. It then builds, patches or reuses a synthetic default package
 * policy that holds problem, symptom, metric, super metric and custom profile defaults. Next it
 * fills the helper cache either from persistence or from the old cache plus changed policies.
 * Finally a PolicyResolver validates settings and computes base, default and effective policies
 * parents first, copying old results where versions, ancestors and packages are unchanged. The
 * per-run sets packageUpdates, policyUpdates and updatedPolicies are only ever added to, never
 * cleared.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.controller.retriever.ResourceKindAttributeRetriever;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttribute;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomEventTypeTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomMetricTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomTrigger;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.CustomProfileResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MessageEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This policy resolver is using past policy resolving result to avoid re-computing resolving for un-changed sub-tree of
 * policy tree.
 */
public class PolicyCacheResolver {
    private static final Logger logger = Logger.getLogger(PolicyCacheResolver.class);
    /**
     * Namespace passed to globalPersistence both for single policy reads and for the prefix query
     * on first load.
     */
    private static final String POLICY_NAME_SPACE = "Policy";
    private static final String DEFAULT_PACKAGE_POLICY_NAME = "DefaultPackagePolicy";
    /**
     * Fixed id under which the synthetic default package policy is kept in the helper caches; both
     * loops over helper caches skip this id so it is never treated as a normal policy.
     */
    public static final UUID DEFAULT_PACKAGE_POLICY_ID = UUID.fromString("1-2-3-4-5");
    /**
     * Keys of whole-policy updates are this prefix followed by the policy UUID, so a policy id is
     * turned back into its key as POLICY_DOC_PREFIX + policyId.
     */
    private static final String POLICY_DOC_PREFIX = POLICY_NAME_SPACE + ".";
    private final IGlobalPersistence globalPersistence;
    private final IUserDataService userDataService;
    private final RecommendationCache recommendationCache;
    // previous cache
    private final Map<UUID, Policy> oldPolicyCache;
    /**
     * Raw, unresolved policies from the previous run, keyed by id, including the default package
     * policy under DEFAULT_PACKAGE_POLICY_ID.
     */
    private final Map<UUID, Policy> oldPolicyHelperCache;
    // new cache being built
    private Map<UUID, Policy> policyApiCache;
    private Map<UUID, Policy> policyHelperCache;
    // updated policy for sub-tree resolving
    private final Map<String, PolicyCacheUpdate> policyCacheUpdates;
    // default package policy
    private Policy defaultPackagePolicy;
    /**
     * Updates with a non-null element type; any entry here forces every policy to be recomputed
     * and every policy to be validated.
     */
    private Set<PolicyCacheUpdate> packageUpdates = new HashSet<PolicyCacheUpdate>();
    /**
     * Updates with a null element type, keyed exactly as in the shared map, e.g. "Policy."
     * followed by a policy UUID.
     */
    private Map<String, PolicyCacheUpdate> policyUpdates = new HashMap<String, PolicyCacheUpdate>();
    /**
     * Stamped on every package settings and element touched in this run;
     * updateDefaultPackagePolicy later compares stamps against it to find which settings it
     * changed.
     */
    private final long newCacheUpdateTime;
    /**
     * Ids of policies read from persistence in this run; used as the validation set when there are
     * no package updates.
     */
    private Set<UUID> updatedPolicies = new HashSet<UUID>();

    public PolicyCacheResolver(IGlobalPersistence globalPersistence,
	    IUserDataService userDataService,
	    Map<UUID, Policy> oldPolicyApiCache,
	    Map<UUID, Policy> oldPolicyHelperCache,
	    Map<UUID, Policy> policyApiCache,
	    Map<UUID, Policy> policyHelperCache,
	    Map<String, PolicyCacheUpdate> policyCacheUpdates,
	    long newCacheUpdateTime) {
	// References are stored as given, so the caller's maps are read and written directly by this
	// class.
	this.globalPersistence = globalPersistence;
	this.userDataService = userDataService;
	this.oldPolicyCache = oldPolicyApiCache;
	this.oldPolicyHelperCache = oldPolicyHelperCache;
	this.policyApiCache = policyApiCache;
	this.policyHelperCache = policyHelperCache;
	this.policyCacheUpdates = policyCacheUpdates;
	this.newCacheUpdateTime = newCacheUpdateTime;
	this.recommendationCache = RecommendationCache.getInstance();
    }

    /**
     * Compute and generate policy cache based on previous computed cache and policy updates. Once policy update map has
     * PolicyUpdate object, one can regenerate cached Policy object for the changed policy and its children. Otherwise,
     * one can reuse the policy objects in old cache.
     * 
     * @return true if the cache was recomputed, otherwise false
     */
    public boolean computeCache() {
	// Must run first: every later decision reads packageUpdates and policyUpdates, which are empty
	// until this call fills them.
	processPolicyCacheUpdates();

	boolean defaultPackagePolicyUpdated = false;
	// Three cases follow: no old default package policy means a first run and a full build;
	// package updates mean a patched deep copy; otherwise the old object is shared unchanged.
	Policy oldDefaultPackagePolicy = oldPolicyHelperCache
	        .get(DEFAULT_PACKAGE_POLICY_ID);
	if (oldDefaultPackagePolicy == null) {
	    defaultPackagePolicy = new Policy(DEFAULT_PACKAGE_POLICY_NAME);
	    defaultPackagePolicy.setId(DEFAULT_PACKAGE_POLICY_ID);
	    // A root like the base policy: the parent walks (PolicyContentUpdateResolver) stop at it.
	    defaultPackagePolicy.setBasePolicy(true);
	    buildDefaultPackagePolicy();
	    defaultPackagePolicyUpdated = true;
	} else if (!packageUpdates.isEmpty()) {
	    // Patching a deep copy leaves the instance held in oldPolicyHelperCache untouched, so the
	    // previous cache stays consistent if this run returns early.
	    defaultPackagePolicy = (Policy) CopyUtil
		    .deepCopy(oldDefaultPackagePolicy);
	    defaultPackagePolicyUpdated = updateDefaultPackagePolicy();
	} else {
	    defaultPackagePolicy = oldDefaultPackagePolicy;
	}

	// Returning false leaves policyApiCache and policyHelperCache as they were. Example: no policy
	// updates and one symptom update whose definition did not change gives
	// defaultPackagePolicyUpdated false and no problem update, so nothing is recomputed.
	if (!needToComputeCache(policyUpdates, defaultPackagePolicyUpdated)) {
	    return false;
	}

	// resolveMetricDtDefaultSettings only fills null dtState values, so running it again after
	// updateDefaultPackagePolicy already ran it changes nothing that is already set.
	if (defaultPackagePolicyUpdated) {
	    resolveMetricDtDefaultSettings();
	}
	// Put before the helper cache is loaded; both load methods either skip this id or add only
	// persisted policies, so this entry is what the resolver sees.
	policyHelperCache.put(DEFAULT_PACKAGE_POLICY_ID, defaultPackagePolicy);

	// Load policy from DB if old policy caches have not been created yet.
	if (oldPolicyCache.isEmpty()) {
	    // With an empty old cache there is nothing to reuse, so every persisted policy is read and
	    // marked as updated.
	    loadPolicyFromDB();
	} else {
	    loadPolicyFromUpdate();
	}

	// The resolver works directly on the new caches, so policies written to policyApiCache during
	// the loop below are visible to it for later children.
	PolicyResolver policyResolver = new PolicyResolver(policyApiCache,
	        policyHelperCache, userDataService);
	// validate all policies on package updates, otherwise only the updated ones
	Set<UUID> validatePolicyIds;
	// A package change can alter the effective settings of any policy, so every helper-cache id is
	// validated, including DEFAULT_PACKAGE_POLICY_ID.
	if (!packageUpdates.isEmpty()) {
	    validatePolicyIds = policyHelperCache.keySet();
	} else {
	    // On a first run this set holds every loaded policy; on later runs only those reloaded
	    // from persistence.
	    validatePolicyIds = updatedPolicies;
	}
	policyResolver.validateSettings(validatePolicyIds);

	// compute policies
	Set<UUID> processedPolicyIds = new HashSet<UUID>();
	for (Entry<UUID, Policy> policyIdEntry : policyHelperCache.entrySet()) {
	    UUID policyId = policyIdEntry.getKey();
	    // The default package policy is kept in the helper cache for the resolver but is never
	    // computed into policyApiCache.
	    if (policyId.equals(DEFAULT_PACKAGE_POLICY_ID)) {
		continue;
	    }
	    computePolicy(policyId, policyResolver, processedPolicyIds);
	}
	return true;
    }

    private void computePolicy(UUID policyId, PolicyResolver policyResolver,
	    Set<UUID> processedPolicyIds) {
	// The id, and every parent id reached by recursion, is expected to be present in
	// policyHelperCache.
	Policy helperPolicy = policyHelperCache.get(policyId);

	/*
	 * Only base, default and effective policies are computed, parents
	 * first.
	 */
	if (!processedPolicyIds.contains(policyId)
	        && (helperPolicy.isBasePolicy() || helperPolicy.isDefaultPolicy() || helperPolicy
	                .isEffectivePolicy())) {
	    // Ancestors are placed in policyApiCache before their descendants, matching the order the
	    // resolver was built to expect over the same maps.
	    if (helperPolicy.getParentPolicyId() != null) {
		computePolicy(helperPolicy.getParentPolicyId(),
		        policyResolver, processedPolicyIds);
	    }

	    // If policy version is different then only compute it.
	    if (needToComputePolicy(helperPolicy)) {
		Policy policy = policyResolver.computePolicy(policyId, null/*
									    * no
									    * rollup
									    */);
		policyApiCache.put(policyId, policy);
	    } else {
		// Reached only when needToComputePolicy returned false, which requires a non-null old
		// computed policy, so a non-null value is put here.
		Policy oldPolicy = oldPolicyCache.get(policyId);
		policyApiCache.put(policyId, oldPolicy);
	    }
	    // Policies that are not base, default or effective are never added here and never get an
	    // entry in policyApiCache.
	    processedPolicyIds.add(policyId);
	}
    }

    /**
     * Splits pending cache updates into policy updates and package updates.
     */
    private void processPolicyCacheUpdates() {
	// Keys are collected and removed after the loop, because removing from a standard map while a
	// for-each loop walks its entrySet breaks the iteration.
	Set<String> removeIds = new HashSet<String>();
	for (Entry<String, PolicyCacheUpdate> entry : policyCacheUpdates
	        .entrySet()) {
	    // This key is left in the shared map and is never treated as an update.
	    if (entry.getKey().equals("ComputationInAction")) {
		continue;
	    }
	    removeIds.add(entry.getKey());
	    PolicyElementType policyElementType = entry.getValue()
	            .getPolicyElementType();
	    // A null element type marks a whole policy document change; the original key is kept so it
	    // can be matched later against POLICY_DOC_PREFIX + policyId.
	    if (policyElementType == null) {
		policyUpdates.put(entry.getKey(), entry.getValue());
	    } else { // package/symptom/problem/super metric update
		packageUpdates.add(entry.getValue());
	    }
	}

	for (String removeId : removeIds) {
	    policyCacheUpdates.remove(removeId);
	}
    }

    /**
     * First populate old cache objects. Then populate updated objects
     */
    private void loadPolicyFromUpdate() {
	// Load old Cache
	for (Entry<UUID, Policy> oldPolicyMapEntry : oldPolicyHelperCache
	        .entrySet()) {
	    // Old raw policies are carried over except the default package policy, which computeCache
	    // has already put, and any policy with a pending update.
	    UUID policyId = oldPolicyMapEntry.getKey();
	    if (policyId.equals(DEFAULT_PACKAGE_POLICY_ID)) {
		continue;
	    }
	    Policy policy = oldPolicyMapEntry.getValue();

	    // Check if updates contain the modified Policies. If yes
	    // avoid populating old version.
	    PolicyCacheUpdate policyCacheUpdate = policyUpdates
		    .get(POLICY_DOC_PREFIX + policyId);
	    // A policy with any pending update, including a deletion, is skipped here, so a deleted
	    // policy disappears from the new helper cache.
	    if (policyCacheUpdate == null) {
		policyHelperCache.put(policyId, policy);
	    }
	}

	for (Entry<String, PolicyCacheUpdate> policyUpdateMapEntry : policyUpdates
	        .entrySet()) {
	    // The update key is used as the persistence key as is, e.g. "Policy." followed by the
	    // UUID.
	    String policyKey = policyUpdateMapEntry.getKey();
	    /*
	     * Do not load deleted policies.
	     */
	    if (policyUpdateMapEntry.getValue().getChangeType() != IGlobalPersistenceLisenter.ChangeType.DELETED) {
		Policy policy = (Policy) globalPersistence.get(
		        POLICY_NAME_SPACE, policyKey);
		// A null read leaves the policy absent from the new helper cache, the same outcome as a
		// deletion.
		if (policy != null) {
		    UUID policyId = policy.getId();
		    policyHelperCache.put(policyId, policy);
		    // Recorded so that validation covers this policy when there are no package updates.
		    updatedPolicies.add(policyId);
		}
	    }
	}
    }

    private boolean needToComputeCache(
	    Map<String, PolicyCacheUpdate> policyUpdates,
	    boolean defaultPackagePolicyUpdated) {
	// Example: a single problem update whose definition turned out unchanged still returns true
	// here, while a single unchanged symptom update returns false and computeCache stops.
	if (policyUpdates.isEmpty() && !defaultPackagePolicyUpdated) {
	    // Problem package updates still require recomputing the cache.
	    return isPackageUpdatesContainsProblem();
	} else {
	    // TODO: We can optimize resolving here by moving resolving
	    // into
	    // policy helper cache push notification. At this moment, we always
	    // resolve
	    // policy tree whenever there is any changes even if it's only
	    // policy label
	    // changes.
	    return true;
	}
    }

    private boolean isPackageUpdatesContainsProblem() {
	// Returns at the first PROBLEM update; an empty set gives false.
	for (PolicyCacheUpdate policyCacheUpdate : packageUpdates) {
	    if (PolicyElementType.PROBLEM == policyCacheUpdate
		    .getPolicyElementType()) {
		return true;
	    }
	}
	return false;
    }

    private boolean needToComputePolicy(Policy helperPolicy) {
	// any package update requires recomputing every policy
	if (!packageUpdates.isEmpty()) {
	    // Package defaults feed every policy, so no old computed result can be reused once any
	    // package update arrived.
	    return true;
	}

	// Checks run in order: no old computed policy, a changed version, then an updated ancestor.
	// The old helper policy is read only when the old computed policy exists, so both are expected
	// to be present together.
	UUID policyId = helperPolicy.getId();
	Policy oldPolicy = oldPolicyCache.get(policyId);
	Policy oldHelperPolicy = oldPolicyHelperCache.get(policyId);
	// Example: child C with parent P, where "Policy." + P is in policyUpdates; C is recomputed
	// even though its own version is unchanged.
	return oldPolicy == null
	        || (oldHelperPolicy.getVersion() != helperPolicy.getVersion())
	        || isPolicyParentChanged(policyId);
    }

    private boolean isPolicyParentChanged(UUID policyId) {
	// Walks up the chain in the new helper cache and stops at a base policy, so every non-base
	// policy is expected to have a parent present in policyHelperCache.
	Policy policy = policyHelperCache.get(policyId);
	if (policy.isBasePolicy()) {
	    return false;
	}

	UUID parentPolicyId = policy.getParentPolicyId();
	// Only the direct parent is checked at each step; the recursion then checks that parent's
	// parent, so any updated ancestor returns true.
	if (policyUpdates.get(POLICY_DOC_PREFIX + parentPolicyId) != null) {
	    return true;
	} else {
	    return isPolicyParentChanged(parentPolicyId);
	}
    }

    /**
     * Create and add default package policy to cache.
     */
    private void buildDefaultPackagePolicy() {
	// Build settings per resource kinds
	Map<PolicyElementType, PolicyElementBase> packageMap = new HashMap<PolicyElementType, PolicyElementBase>();
	// The map is inserted before it is filled; because the same object is stored, the later puts
	// land in the policy's settings.
	defaultPackagePolicy.getSettings().put(
	        VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageMap);
	packageMap.put(PolicyElementType.PROBLEM,
	        buildDefaultProblemSettings());
	packageMap.put(PolicyElementType.SYMPTOM,
	        buildDefaultSymptomSettings());
	// A null filter asks for metrics of every adapter kind.
	packageMap.put(PolicyElementType.METRIC_ATTRIBUTE,
	        buildDefaultMetricSettings(null));
	// Add SuperMetrics to package policy
	packageMap.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE,
	        buildDefaultSuperMetricSettings());
	// Add Custom profile settings to package policy
	packageMap.put(PolicyElementType.CUSTOM_PROFILE,
	        buildDefaultCustomProfileSettings());

	// Counts are set after all five element types are in place so they reflect the finished
	// settings.
	setDefaultPackageSettingsComputedPackageElementsCount();
    }

    private void resolveMetricDtDefaultSettings() {
	// Package settings are stored under the package resource kind key, and each element type maps
	// to a PackageSettings.
	Map<PolicyElementType, PolicyElementBase> settings = (Map<PolicyElementType, PolicyElementBase>) defaultPackagePolicy
	        .getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
	// get and resolve metric settings map
	PackageSettings metricPackageSettings = (PackageSettings) settings
	        .get(PolicyElementType.METRIC_ATTRIBUTE);
	// Every metric entry is cast to MetricAttributeData. Only a null dtState gets a default, so
	// values already set from attribute info or earlier runs are kept; the exclude list decides
	// disabled over enabled.
	for (PackageElement packageElement : metricPackageSettings.getSettings()
	        .values()) {
	    for (PackageEntry packageEntry : packageElement.getSettings()
	            .values()) {
		MetricAttributeData metricAttributeData = (MetricAttributeData) packageEntry;
		if (metricAttributeData.getDtState() == null) {
		    if (VMConstants.isExcludeMetric(metricAttributeData.getId())) {
			metricAttributeData
			        .setDtState(ObjectState.DEFAULT_DISABLED);
		    } else {
			metricAttributeData
			        .setDtState(ObjectState.DEFAULT_ENABLED);
		    }
		}
	    }
	}

    }

    /**
     * Update default package settings based on global persistence changes. And return whether updated or not.
     * 
     * @return true if updated, otherwise false
     */
    private boolean updateDefaultPackagePolicy() {
	boolean defaultPackagePolicyUpdated = false;
	// This is the map of the deep copy made in computeCache, so edits here do not reach the old
	// cache.
	Map<PolicyElementType, PolicyElementBase> packageMap = (Map<PolicyElementType, PolicyElementBase>) defaultPackagePolicy
	        .getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);

	// Every package update can be problem, symptom, metric, super
	// metric or custom profile.
	logger.debug("Package entry update count=" + packageUpdates.size());
	for (PolicyCacheUpdate policyCacheUpdate : packageUpdates) {
	    /*
	     * updatePackageSettings will return if default package policy
	     * really changed.
	     */
	    boolean isUpdated = true;
	    String id = policyCacheUpdate.getId();
	    PolicyElementType policyElementType = policyCacheUpdate
		    .getPolicyElementType();
	    // For metric commands this is the same object that packageMap.get(METRIC_ATTRIBUTE)
	    // returns below.
	    PackageSettings packageSettings = (PackageSettings) packageMap
		    .get(policyElementType);
	    if (policyCacheUpdate.getChangeType() == IGlobalPersistenceLisenter.ChangeType.DELETED) {
		// A super metric can sit under several resource kinds, so it is removed from each; other
		// types remove the entry that getPackageElement finds for the id.
		if (policyElementType != PolicyElementType.SUPER_METRIC_ATTRIBUTE) {
		    deleteNotExistingPackageEntry(packageSettings, id);
		} else {
		    for (Entry<ResourceKindKey, PackageElement> resourceKindMap : packageSettings
			    .getSettings().entrySet()) {
			removeSuperMetricInt(id, resourceKindMap.getKey(),
			        packageSettings);
		    }
		}
	    } else {
		if (policyElementType == PolicyElementType.PROBLEM) {
		    // This special id re-checks every problem already in the settings instead of a single
		    // definition.
		    if (id.equals("RefreshActionAutomation")) {
			isUpdated = refreshAlertAutomation(packageSettings);
		    } else {
			isUpdated = updateDefaultProblemSettings(packageSettings,
			        id);
		    }
		} else if (policyElementType == PolicyElementType.SYMPTOM) {
		    isUpdated = updateDefaultSymptomSettings(packageSettings, id);
		} else if (policyElementType == PolicyElementType.METRIC_ATTRIBUTE) {
		    // The id is split on "#"; e.g. "ReloadMetrics#A" gives the command "ReloadMetrics" and
		    // adapter kind "A". A command other than the three below changes nothing but still
		    // counts as updated.
		    String[] tokens = id.split("#");
		    String command = tokens[0];
		    if (command
			    .equals("ReloadMetrics")) {
			// format:"ReloadMetrics#" + adapterKind
			String adapterKind = tokens[1];
			logger.info("Reload attribute for adapter kind: "
			        + adapterKind);
			// Rebuilds metric defaults for this adapter kind only and replaces the element of each
			// resource kind it returns.
			handleAdapterKindMetricReload(
			        (PackageSettings) packageMap
			                .get(PolicyElementType.METRIC_ATTRIBUTE),
			        adapterKind);
		    } else if (command
			    .equals("DeleteMetrics")) {
			// format:"DeleteMetrics#" + adapterKind
			String adapterKind = tokens[1];
			logger.info("Delete attribute for adapter kind: "
			        + adapterKind);
			// Drops every resource kind element whose adapter kind equals the given one.
			handleAdapterKindMetricDelete(
			        (PackageSettings) packageMap
			                .get(PolicyElementType.METRIC_ATTRIBUTE),
			        adapterKind);
		    }
		    // format: "AddMetric#"+adapterKind +"#"+resourceKind+"#"+isProperty+"#"
		    // +isHidden+"#"+originalMetricName
		    else if (command.equals("AddMetric")) {
			updateDefaultMetricSettings(packageSettings, id);
		    }
		} else if (policyElementType == PolicyElementType.SUPER_METRIC_ATTRIBUTE) {
		    updateDefaultSuperMetricSettings(packageSettings, id);
		} else if (policyElementType == PolicyElementType.CUSTOM_PROFILE) {
		    updateDefaultCustomProfileSettings(packageSettings, id);
		}
	    }

	    // Resolved after each update because reloaded or added metrics can carry a null dtState;
	    // the stamp marks these settings as touched in this run.
	    if (isUpdated) {
		/**
		 * once package is updated, we have to resolve default metric
		 * settings.
		 */
		resolveMetricDtDefaultSettings();
		defaultPackagePolicyUpdated = true;
		packageSettings.setLastModifiedTime(newCacheUpdateTime);
	    }
	}

	// Only settings stamped with this run's time get cleanupEmptyPackageElement, so settings
	// untouched by any update are left as copied.
	if (defaultPackagePolicyUpdated) {
	    for (PolicyElementBase packageElementBase : packageMap.values()) {
		PackageSettings packageSettings = (PackageSettings) packageElementBase;
		if (packageSettings.getLastModifiedTime() == newCacheUpdateTime) {
		    packageSettings.cleanupEmptyPackageElement();
		}
	    }
	}

	/**
	 * refresh computed element counts if package is updated.
	 */
	if (defaultPackagePolicyUpdated) {
	    // Counts are refreshed after the cleanup so they match what remains.
	    setDefaultPackageSettingsComputedPackageElementsCount();
	}

	return defaultPackagePolicyUpdated;
    }

    private void deleteNotExistingPackageEntry(PackageSettings packageSettings,
	    String id) {
	// The element is looked up by entry id; stamps change only when an entry was really removed,
	// so a missing id leaves element and settings stamps alone.
	PackageElement packageElement = packageSettings.getPackageElement(id);
	if (packageElement != null) {
	    if (packageElement.removePackageEntry(id) != null) {
		packageElement.setLastModifiedTime(newCacheUpdateTime);
		packageSettings.setLastModifiedTime(newCacheUpdateTime);
	    }
	}
    }

    private boolean updateDefaultProblemSettings(PackageSettings packageSettings, String id) {
	// A missing or deleted definition leads to removal, and the method then returns true even if
	// nothing was there to remove.
	AlertDefinitionData data = userDataService.getAlertDefinition(id);
	if (data == null
	        || data.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
	    deleteNotExistingPackageEntry(packageSettings, id);
	} else {
	    ResourceKindKey resourceKindKey = new ResourceKindKey(
		    data.getAdapterKind(), data.getResourceKind());

	    // Add/Update alert definition
	    ProblemData problem = constructProblem(data);
	    PackageElement packageElement = packageSettings.getSettings().get(
		    resourceKindKey);
	    // An unchanged entry needs the same resource kind, the same default state from the disable
	    // flag and an equal automation state. Example: flag true, existing state DEFAULT_DISABLED,
	    // equal automation states gives false with no write.
	    if (packageElement != null) {
		ProblemData existingProblem = (ProblemData) packageElement
		        .getSettings().get(id);
		if (existingProblem != null
			&& isDefaultStateNotChanged(
			        data.isDisableInBasePolicy(),
			        existingProblem.getState())
			&& existingProblem.getAutomationState().equals(
			        problem.getAutomationState()))
		    return false;
	    }
	    // A definition that moved to another resource kind is not found above and is added under
	    // its new key.
	    packageSettings.addOrUpdatePackageEntry(resourceKindKey, problem);
	    packageSettings.getPackageElement(resourceKindKey)
		    .setLastModifiedTime(newCacheUpdateTime);
	    packageSettings.setLastModifiedTime(newCacheUpdateTime);
	}
	return true;
    }

    private boolean refreshAlertAutomation(PackageSettings packageSettings) {
	boolean isUpdated = false;
	// Ids are gathered into a separate set first because updateDefaultProblemSettings may change
	// the elements being walked.
	Set<String> ids = new HashSet<String>();
	for (PackageElement packageElement : packageSettings.getSettings()
	        .values()) {
	    ids.addAll(packageElement.getSettings().keySet());
	}
	// Every known problem is re-checked against the user data service; the result is true if any
	// one of them changed.
	for (String id : ids) {
	    if (updateDefaultProblemSettings(packageSettings, id)) {
		isUpdated = true;
	    }
	}
	return isUpdated;
    }

    private boolean updateDefaultSymptomSettings(
	    PackageSettings packageSettings, String id) {
	// Same pattern as problems: missing or deleted definitions are removed and reported as
	// changed.
	SymptomDefinitionData data = userDataService.getSymptomDefinition(id);
	if (data == null
	        || data.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
	    deleteNotExistingPackageEntry(packageSettings, id);
	} else {
	    // process adding/update symptoms
	    ResourceKindKey resourceKindKey = new ResourceKindKey(
		    data.getAdapterKind(), data.getResourceKind());
	    Symptom symptom = constructSymptom(data);
	    PackageElement packageElement = packageSettings.getSettings().get(
		    resourceKindKey);
	    if (packageElement != null) {
		Symptom existingSymptom = (Symptom) packageElement
		        .getSettings().get(id);
		// An unchanged symptom needs equal condition type, threshold, trigger and default state;
		// threshold and trigger go through objectMatch because either may be null.
		if (existingSymptom != null
			&& existingSymptom.getConditionType() == symptom
			        .getConditionType() &&
			// threshold can be null
			objectMatch(existingSymptom.getThreshold(),
			        symptom.getThreshold()) &&
			/*
			 * Call objectMatch as Trigger can be null.
			 */
			objectMatch(existingSymptom.getTrigger(),
			        symptom.getTrigger())
			&& isDefaultStateNotChanged(
			        data.isDisableInBasePolicy(),
			        existingSymptom.getState())) {
		    return false;
		}
	    }

	    // As with problems, a symptom whose resource kind changed is added under the new key.
	    packageSettings.addOrUpdatePackageEntry(resourceKindKey, symptom);
	    packageSettings.getPackageElement(resourceKindKey)
		    .setLastModifiedTime(newCacheUpdateTime);
	    packageSettings.setLastModifiedTime(newCacheUpdateTime);
	}
	return true;
    }

    /**
     * Is Default settings changed
     * 
     * @param isDisableInBasePolicy
     *            New Settings in UserDataService
     * @param existingState
     *            State in OldCache
     * @return True if they are not changed else false.
     */
    private boolean isDefaultStateNotChanged(boolean isDisableInBasePolicy,
	    ObjectState existingState) {
	// Example: flag false gives DEFAULT_ENABLED; an existing DEFAULT_DISABLED then returns false.
	// Any other existing state, such as a non-default one, also returns false.
	ObjectState newState = ObjectState.DEFAULT_ENABLED;
	if (isDisableInBasePolicy) {
	    newState = ObjectState.DEFAULT_DISABLED;
	}
	return newState == existingState;
    }

    private boolean objectMatch(Object existingObject, Object newObject) {
	// Null-safe equality: two nulls match, a single null never matches, otherwise equals of the
	// existing object decides.
	if (existingObject == null) {
	    return newObject == null ? true : false;
	} else {
	    return existingObject.equals(newObject);
	}
    }

    private void updateDefaultMetricSettings(PackageSettings packageSettings,
	    String id) {
	// format: "AddMetric#"+adapterKind +"#"+resourceKind+"#"+isProperty
	// +"#"+isHidden+"#"+originalMetricName
	String[] tokens = id.split("#");
	// Exactly six tokens are required. split drops trailing empty strings, so an empty metric name
	// yields five tokens, and a name containing "#" yields more; both are logged and ignored.
	if (tokens.length != 6) {
	    logger.error("Invalid metric id: " + id);
	    return;
	}

	ResourceKindKey resourceKindKey = new ResourceKindKey(tokens[1],
	        tokens[2]);
	boolean isProperty = false;
	// Only "T" in either case sets the flag; any other token leaves it false.
	if (tokens[3].equalsIgnoreCase("T")) {
	    isProperty = true;
	}
	boolean isHidden = false;
	if (tokens[4].equalsIgnoreCase("T")) {
	    isHidden = true;
	}
	// The name is lowercased as in addAttributeToPackageElement so both paths build the same entry
	// key; by position the states are monitored enabled, KPI disabled and dt enabled.
	MetricAttribute data = new MetricAttribute(tokens[5].toLowerCase(),
	        ObjectState.DEFAULT_ENABLED, ObjectState.DEFAULT_DISABLED,
	        ObjectState.DEFAULT_ENABLED, isProperty);
	data.setHidden(isHidden);
	packageSettings.addOrUpdatePackageEntry(resourceKindKey, data);
	packageSettings.getPackageElement(resourceKindKey).setLastModifiedTime(
	        newCacheUpdateTime);
	packageSettings.setLastModifiedTime(newCacheUpdateTime);
    }

    private void updateDefaultSuperMetricSettings(
	    PackageSettings packageSettings, String id) {
	// The id must be a UUID string, since UUID.fromString throws IllegalArgumentException
	// otherwise.
	UUID uuid = UUID.fromString(id);
	// Get SuperMetricData
	SuperMetric data = userDataService.getSuperMetric(uuid);
	if (data != null) {
	    // Get associated resourceKinds
	    Map<UUID, Set<ResourceKindKey>> uuidToResourceKindKeyMap = userDataService
		    .getResourceKindsBySuperMetrics(Collections
		            .singleton(uuid));
	    Set<ResourceKindKey> resourceKindKeys = uuidToResourceKindKeyMap
		    .get(uuid);
	    // Presence under the all-kinds key marks the super metric as already known: absent means a
	    // first add, present means reconciling its resource kinds.
	    if (packageSettings.getPackageEntry(
		    VMConstants.ALL_RESOURCE_KIND_KEY, id) == null) {
		addSuperMetric(data, resourceKindKeys, packageSettings);
	    } else {
		updateSuperMetricToResourceKindAssociation(id, resourceKindKeys,
		        packageSettings);
	    }
	} else {
	    // A super metric no longer returned by the user data service is removed from every
	    // resource kind.
	    for (Entry<ResourceKindKey, PackageElement> resourceKindMap : packageSettings
		    .getSettings().entrySet()) {
		removeSuperMetricInt(id, resourceKindMap.getKey(),
		        packageSettings);
	    }
	}
    }

    /**
     * Add a super metric to its associated resource kinds and always to all resource kinds.
     * 
     * @param superMetric
     * @param resourceKindKeys
     * @param packageSettings
     */
    private void addSuperMetric(SuperMetric superMetric,
	    Set<ResourceKindKey> resourceKindKeys, PackageSettings packageSettings) {
	// Entries are keyed by the UUID string, the same form used by the update ids.
	String uuidStr = superMetric.getUuid().toString();
	// Add SuperMetric to resourceKinds
	if (resourceKindKeys != null && !resourceKindKeys.isEmpty()) {
	    for (ResourceKindKey resourceKindKey : resourceKindKeys) {
		addSuperMetricInt(uuidStr, ObjectState.DEFAULT_DISABLED,
		        resourceKindKey, packageSettings);
	    }
	}

	// Always add SuperMetric to AllKinds
	if (packageSettings.getPackageEntry(VMConstants.ALL_RESOURCE_KIND_KEY,
	        uuidStr) == null) {
	    addSuperMetricInt(uuidStr, ObjectState.DEFAULT_DISABLED,
	            VMConstants.ALL_RESOURCE_KIND_KEY, packageSettings);
	}
    }

    private void addSuperMetricInt(String id, ObjectState objectState,
	    ResourceKindKey resourceKindKey, PackageSettings packageSettings) {
	// The first state is the one passed in; KPI and dt states are always DEFAULT_DISABLED. Every
	// call stamps both the element and the settings.
	MetricAttributeData metricAttributeData = new MetricAttributeData(id,
	        objectState, ObjectState.DEFAULT_DISABLED,
	        ObjectState.DEFAULT_DISABLED);
	packageSettings.addOrUpdatePackageEntry(resourceKindKey,
	        metricAttributeData);
	packageSettings.getPackageElement(resourceKindKey).setLastModifiedTime(
	        newCacheUpdateTime);
	packageSettings.setLastModifiedTime(newCacheUpdateTime);
    }

    private void removeSuperMetricInt(String id,
            ResourceKindKey resourceKindKey, PackageSettings packageSettings) {
	// Stamps change only when an entry was actually removed.
	PackageElement packageElement = packageSettings
		.getPackageElement(resourceKindKey);
	if (packageElement != null) {
	    if (packageElement.removePackageEntry(id) != null) {
		packageElement.setLastModifiedTime(newCacheUpdateTime);
		packageSettings.setLastModifiedTime(newCacheUpdateTime);
	    }
	}
    }

    /**
     * A super metrics can have multiple resource kinds NOT AllKindsKey It can be 0 or more. Get already added resource
     * kinds and their entries and match with new resource kinds. If resource kind is part of added resourcekind keys,
     * add entry to packagesettings, else if it exist in current packageentry, delete it from existing resourecekindpkey.
     * At last, add rest of new resourcekinds.
     * 
     * @param id
     * @param resourceKindKeys
     * @param packageSettings
     */
    private void updateSuperMetricToResourceKindAssociation(String id,
	    Set<ResourceKindKey> resourceKindKeys, PackageSettings packageSettings) {
	// Each handled key is removed from resourceKindKeys, so keys left after this loop are new
	// associations. Example: entries under ALL, K1 and K2 with new set {K1, K3}: ALL and K1 are
	// re-added, K2 is removed, and K3 is added afterwards.
	for (Entry<ResourceKindKey, PackageElement> resourceKindMap : packageSettings
	        .getSettings().entrySet()) {
	    ResourceKindKey resourceKindKey = resourceKindMap.getKey();
	    if (packageSettings.getPackageEntry(resourceKindKey, id) == null) {
		if (resourceKindKeys.contains(resourceKindKey)) {
		    addSuperMetricInt(id, ObjectState.DEFAULT_DISABLED,
		            resourceKindKey, packageSettings);
		    resourceKindKeys.remove(resourceKindKey);
		}
	    } else {
		// Re-adding an existing entry resets its state to DEFAULT_DISABLED and stamps the element.
		if (resourceKindKeys.contains(resourceKindKey)) {
		    // super metric is still associated to this resource kind
		    addSuperMetricInt(id, ObjectState.DEFAULT_DISABLED,
			    resourceKindKey, packageSettings);
		    resourceKindKeys.remove(resourceKindKey);
		} else {
		    // The all-kinds entry is never removed here because every super metric keeps one.
		    if (!resourceKindKey
			    .equals(VMConstants.ALL_RESOURCE_KIND_KEY)) {
			// super metric is not associated with this resource
			// kind so remove it.
			removeSuperMetricInt(id, resourceKindKey,
			        packageSettings);
		    } else {
			addSuperMetricInt(id, ObjectState.DEFAULT_DISABLED,
			        resourceKindKey, packageSettings);
		    }
		}
	    }
	}

	// Add the remaining newly associated resource kinds
	for (ResourceKindKey resourceKindKey : resourceKindKeys) {
	    // These resource kinds had no element, or had one without this entry and were not listed
	    // above.
	    addSuperMetricInt(id, ObjectState.DEFAULT_DISABLED, resourceKindKey,
		    packageSettings);
	}
    }

    private void setDefaultPackageSettingsComputedPackageElementsCount() {
	// Example: settings with two resource kinds holding 3 and 5 entries get an element count of 2
	// and entry counts of 3 and 5.
	Collection<PolicyElementBase> policyElementBases = ((Map<PolicyElementType, PolicyElementBase>) defaultPackagePolicy
	        .getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY))
	        .values();
	for (PolicyElementBase policyElementBase : policyElementBases) {
	    PackageSettings packageSettings = (PackageSettings) policyElementBase;
	    for (PackageElement packageElement : packageSettings.getSettings()
	            .values()) {
		packageElement.setComputedPackageEntriesCount(packageElement
		        .getSettings().size());
	    }
	    packageSettings.setComputedPackageElementsCount(packageSettings
		    .getSettings().size());
	}
    }

    private boolean updateDefaultCustomProfileSettings(
	    PackageSettings packageSettings, String id) {
	// The profile is fetched through the static controller; a null or empty result removes the
	// entry and still reports a change.
	CustomProfileResult result = ControllerMain.controller
		.getCustomProfileService().getCustomProfile(UUID.fromString(id));
	if (result == null || result.getCustomProfiles().isEmpty()) {
	    deleteNotExistingPackageEntry(packageSettings, id);
	    return true;
	} else {
	    // process adding/update custom profiles
	    CustomProfile data = (CustomProfile) result.getCustomProfiles()
		    .get(0);
	    ResourceKindKey resourceKindKey = data.getResourceKindKey();
	    if (resourceKindKey == null) {
		// A profile without a resource kind is stored under the all-kinds key, as in
		// buildDefaultCustomProfileSettings.
		resourceKindKey = VMConstants.ALL_RESOURCE_KIND_KEY;
	    }
	    PackageEntry customProfile = constructCustomProfile(data);
	    packageSettings.addOrUpdatePackageEntry(resourceKindKey,
		    customProfile);
	    // Only the element is stamped here; updateDefaultPackagePolicy stamps the settings
	    // afterwards because this branch always counts as updated.
	    packageSettings.getPackageElement(resourceKindKey)
		    .setLastModifiedTime(newCacheUpdateTime);
	    return true;
	}
    }

    /**
     * Create problem settings of all alert definitions
     * 
     * @return problem package settings
     */
    private PackageSettings buildDefaultProblemSettings() {
	// Each definition that is not deleted is placed under its adapter and resource kind key.
	PackageSettings packageSettings = new PackageSettings();
	// TODO: get all changes first instead getting all alert definition each
	Set<AlertDefinitionData> allAlertDefinitions = userDataService
	        .getAllAlertDefinitions();
	for (AlertDefinitionData data : allAlertDefinitions) {
	    if (data.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
		// Ignore deleted alert definition
		continue;
	    }
	    ResourceKindKey resourceKindKey = new ResourceKindKey(
		    data.getAdapterKind(), data.getResourceKind());
	    ProblemData problemData = constructProblem(data);
	    packageSettings.addOrUpdatePackageEntry(resourceKindKey,
		    problemData);
	}

	// Every element and the settings get this run's stamp.
	updatePackageSettingsTimeStamp(packageSettings);
	return packageSettings;
    }

    /**
     * Create symptom settings of all symptom definitions
     * 
     * @return symptom package settings
     */
    private PackageSettings buildDefaultSymptomSettings() {
	// Built the same way as problem settings, skipping deleted definitions.
	PackageSettings packageSettings = new PackageSettings();
	// TODO: get all changes first instead getting all symptom defintion
	// each time
	Collection<SymptomDefinitionData> allSymptomDefinitions = userDataService
	        .getAllSymptomDefinitions();

	for (SymptomDefinitionData data : allSymptomDefinitions) {
	    if (data.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
		continue;
	    }
	    ResourceKindKey resourceKindKey = new ResourceKindKey(
		    data.getAdapterKind(), data.getResourceKind());
	    PackageEntry packageEntry = constructSymptom(data);
	    packageSettings.addOrUpdatePackageEntry(resourceKindKey,
		    packageEntry);
	}

	updatePackageSettingsTimeStamp(packageSettings);
	return packageSettings;
    }

    private void handleAdapterKindMetricReload(PackageSettings metricSettings,
            String adapterKind) {
	// Resource kinds that the fresh load no longer reports are not removed here; only returned
	// elements are added or replaced.
	PackageSettings reloadedPackageSettings = buildDefaultMetricSettings(Collections
	        .singleton(adapterKind));
	for (Entry<ResourceKindKey, PackageElement> entry : reloadedPackageSettings
	        .getSettings().entrySet()) {
	    metricSettings.addOrUpdatePackageElement(entry.getKey(),
	            entry.getValue());
	}
    }

    private void handleAdapterKindMetricDelete(PackageSettings metricSettings,
            String adapterKind) {
	// iterator.remove is used so entries can be dropped while the map is being walked; the adapter
	// kind is compared with equals, so case matters.
	Iterator<Entry<ResourceKindKey, PackageElement>> iterator = metricSettings
	        .getSettings().entrySet().iterator();
	while (iterator.hasNext()) {
	    Entry<ResourceKindKey, PackageElement> item = iterator.next();
	    if (item.getKey().adapterKind.equals(adapterKind)) {
		iterator.remove();
	    }
	}
    }

    /**
     * Create metric settings of all resource kinds of all metric data.
     * 
     * @param adapterKindsFilter
     *            adapter kinds to load, or null for all
     * @return metric package settings
     */
    private PackageSettings buildDefaultMetricSettings(
	    Set<String> adapterKindsFilter) {
	PackageSettings packageSettings = new PackageSettings();
	// Get all metric data of all metrics groups by resource
	ResourceKindAttributeRetriever retriever = new ResourceKindAttributeRetriever(
	        adapterKindsFilter, null, null, null, false);
	retriever.retrieveLocalizedNames = false;
	retriever.retrieveUnits = false;
	ResourceKindAttrInfos resourceKindAttrInfos = retriever.retrieve();

	Map<ResourceKindKey, ResourceKindAttrInfos.ResourceKindAttrInfo> resourceKindAttrInfoMap = resourceKindAttrInfos
	        .getResourceKindAttrInfos();
	for (ResourceKindAttrInfos.ResourceKindAttrInfo resourceKindAttrInfo : resourceKindAttrInfoMap
	        .values()) {
	    PackageElement packageElement = new PackageElement();
	    // Groups are walked recursively with the group key as the starting path, and attributes
	    // directly under the resource kind get an empty path.
	    for (ResourceKindAttrInfos.ResourceKindAttrGroup attributeGroup : resourceKindAttrInfo.resourceGroups
		    .values()) {
		addAttributeGroupToPackageElement(packageElement,
		        attributeGroup.key, attributeGroup);
	    }
	    for (ResourceKindAttrInfos.ResourceKindAttribute attribute : resourceKindAttrInfo.resourceAttributes
		    .values()) {
		addAttributeToPackageElement(packageElement, "", attribute);
	    }
	    // Resource kinds with no attributes get no element.
	    if (!packageElement.isEmpty()) {
		packageSettings.addOrUpdatePackageElement(
		        resourceKindAttrInfo.resourceKindKey, packageElement);
	    }

	}

	updatePackageSettingsTimeStamp(packageSettings);
	return packageSettings;
    }

    private PackageSettings buildDefaultSuperMetricSettings() {
	PackageSettings packageSettings = new PackageSettings();
	List<SuperMetric> superMetrics = userDataService.getSuperMetrics();
	// With no super metrics, empty settings are returned without a timestamp.
	if (superMetrics == null || superMetrics.isEmpty()) {
	    return packageSettings;
	}

	// Load all super metric uuids
	Set<UUID> superMetricUuids = new HashSet<UUID>();
	for (SuperMetric superMetric : superMetrics) {
	    superMetricUuids.add(superMetric.getUuid());
	}

	// Cache resource kinds to super metric
	Map<UUID, Set<ResourceKindKey>> uuidToResourceKindKeyMap = userDataService
	        .getResourceKindsBySuperMetrics(superMetricUuids);

	for (SuperMetric superMetric : superMetrics) {
	    addSuperMetric(superMetric, uuidToResourceKindKeyMap.get(superMetric
		    .getUuid()), packageSettings);
	}

	updatePackageSettingsTimeStamp(packageSettings);
	return packageSettings;
    }

    private PackageSettings buildDefaultCustomProfileSettings() {
	PackageSettings packageSettings = new PackageSettings();
	CustomProfileResult result = ControllerMain.controller
		.getCustomProfileService().getAllCustomProfiles();
	// With no profiles, empty settings are returned without a timestamp.
	if (result == null || result.getCustomProfiles().isEmpty()) {
	    return packageSettings;
	}

	for (IGlobalSerializable globalSerializable : result
		.getCustomProfiles()) {
	    // Only CustomProfile results are added; any other serializable in the result is skipped.
	    if (globalSerializable instanceof CustomProfile) {
		CustomProfile customProfile = (CustomProfile) globalSerializable;
		ResourceKindKey resourceKindKey = customProfile
		        .getResourceKindKey();
		if (resourceKindKey == null) {
		    resourceKindKey = VMConstants.ALL_RESOURCE_KIND_KEY;
		}
		PackageEntry packageEntry = constructCustomProfile(customProfile);
		packageSettings.addOrUpdatePackageEntry(resourceKindKey,
		        packageEntry);
	    }
	}

	updatePackageSettingsTimeStamp(packageSettings);
	return packageSettings;
    }

    private void addAttributeGroupToPackageElement(
	    PackageElement packageElement, String groupPath,
	    ResourceKindAttrInfos.ResourceKindAttrGroup resourceKindAttrGroup) {
	// Example: a top group "cpu" arrives with groupPath "cpu"; its child "core" gets "cpu|core",
	// and an attribute "usage" there gets "cpu|core|usage".
	for (ResourceKindAttrInfos.ResourceKindAttrGroup attributeGroup : resourceKindAttrGroup.childGroups
		.values()) {
	    String newGroupPath = groupPath;
	    if (!groupPath.isEmpty()) {
		newGroupPath = newGroupPath + "|";
	    }
	    newGroupPath = newGroupPath + attributeGroup.key;
	    addAttributeGroupToPackageElement(packageElement, newGroupPath,
		    attributeGroup);
	}
	for (ResourceKindAttrInfos.ResourceKindAttribute attribute : resourceKindAttrGroup.childAttributes
		.values()) {
	    addAttributeToPackageElement(packageElement, groupPath, attribute);
	}
    }

    private void addAttributeToPackageElement(PackageElement packageElement,
	    String groupPath,
	    ResourceKindAttrInfos.ResourceKindAttribute resourceKindAttribute) {

	// The full path is joined with "|" and lowercased below, which is the entry name that metric
	// updates also use.
	String metricPath = groupPath;
	if (!metricPath.isEmpty()) {
	    metricPath = metricPath + "|";
	}
	metricPath = metricPath + resourceKindAttribute.key;
	// Monitored and KPI states default to disabled unless the attribute info marks them.
	ObjectState state = ObjectState.DEFAULT_DISABLED;
	if (resourceKindAttribute.isDefaultMonitored) {
	    state = ObjectState.DEFAULT_ENABLED;
	}
	ObjectState kpiState = ObjectState.DEFAULT_DISABLED;
	if (resourceKindAttribute.isKpi) {
	    kpiState = ObjectState.DEFAULT_ENABLED;
	}
	// A null dtState means the attribute info gave no value; resolveMetricDtDefaultSettings fills
	// it later.
	ObjectState dtState = null;
	if (resourceKindAttribute.dtEnabled != null) {
	    dtState = resourceKindAttribute.dtEnabled.booleanValue() ? ObjectState.DEFAULT_ENABLED
		    : ObjectState.DEFAULT_DISABLED;
	}
	MetricAttribute packageEntry = new MetricAttribute(
	        metricPath.toLowerCase(), state, kpiState, dtState,
	        resourceKindAttribute.isProperty);
	packageEntry.setHidden(resourceKindAttribute.isHidden);
	packageElement.addOrUpdatePackageEntry(packageEntry);
    }

    private void updatePackageSettingsTimeStamp(PackageSettings packageSettings) {
	// Every element gets the stamp, and the settings get it even when empty.
	if (!packageSettings.isEmpty()) {
	    for (PackageElement packageElement : packageSettings.getSettings()
	            .values()) {
		packageElement.setLastModifiedTime(newCacheUpdateTime);
	    }
	}
	packageSettings.setLastModifiedTime(newCacheUpdateTime);
    }

    private ProblemData constructProblem(AlertDefinitionData data) {
	// Problems are enabled unless the definition is disabled in the base policy.
	ObjectState objectState = ObjectState.DEFAULT_ENABLED;
	if (data.isDisableInBasePolicy()) {
	    objectState = ObjectState.DEFAULT_DISABLED;
	}

	// Automation is NOT_APPLICABLE unless the recommendation cache returns an automatable
	// recommendation, in which case it starts DEFAULT_DISABLED.
	ObjectState defaultAutomationState = ObjectState.NOT_APPLICABLE;
	if (recommendationCache.getAutomatableRecommendation(data) != null) {
	    defaultAutomationState = ObjectState.DEFAULT_DISABLED;
	} else if (logger.isDebugEnabled()) {
	    logger.debug("There is no automatable recommendation for alert definition data id: "
		    + data.getId());
	}

	return new ProblemData(data.getAlertDefinitionId(), objectState,
	        defaultAutomationState);
    }

    /*
     * Since symptoms is capsulated in symptom states. And now symptom support
     * only one condition, retrieve condition from the first symptom state.
     */
    private Symptom constructSymptom(SymptomDefinitionData data) {
	// Enabled unless the definition is disabled in the base policy.
	ObjectState objectState = ObjectState.DEFAULT_ENABLED;
	if (data.isDisableInBasePolicy()) {
	    objectState = ObjectState.DEFAULT_DISABLED;
	}

	// construct symptom trigger and threshold
	SymptomState symptomState = (SymptomState) data.getSymptomStates()
	        .iterator().next();
	Condition baseCondition = symptomState.getCondition();
	Constants.ConditionTypeEnum conditionType = baseCondition.getType();
	SymptomTrigger trigger;
	// Fault conditions trigger on the fault key, message events on event type and subtype, and
	// every other condition type on the condition key.
	if (conditionType == Constants.ConditionTypeEnum.CONDITION_FAULT) {
	    FaultCondition faultCondition = (FaultCondition) baseCondition;
	    trigger = new SymptomStringTrigger(faultCondition.getFaultKey());
	} else if (conditionType == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
	    MessageEventCondition messageEventCondition = (MessageEventCondition) baseCondition;
	    trigger = new SymptomEventTypeTrigger(
		    messageEventCondition.getEventType(),
		    messageEventCondition.getEventSubType());
	} else {
	    trigger = new SymptomMetricTrigger(baseCondition.getKey());
	}

	// HT and property conditions yield a numeric or string value for static thresholds, or the
	// target metric name for metric and property thresholds, preferring the localized key. Message
	// events use the event message. Any other type, or a missing target key, leaves the threshold
	// null.
	SymptomThreshold threshold = null;
	if (conditionType == Constants.ConditionTypeEnum.CONDITION_HT) {
	    HTCondition condition = (HTCondition) baseCondition;
	    Constants.ThresholdTypeEnum thresholdTypeEnum = condition
		    .getThresholdType();
	    if (thresholdTypeEnum == Constants.ThresholdTypeEnum.STATIC) {
		if (condition.getValueType() == Constants.ValueTypeEnum.NUMERIC) {
		    threshold = new SymptomDoubleThreshold(condition.getValue());
		} else {
		    threshold = new SymptomStringThreshold(
			    condition.getStringValue());
		}
	    } else if (thresholdTypeEnum == Constants.ThresholdTypeEnum.METRIC
		    || thresholdTypeEnum == Constants.ThresholdTypeEnum.PROPERTY) {
		if (condition.getLocalizedTargetKey() != null) {
		    threshold = new SymptomStringThreshold(condition
			    .getLocalizedTargetKey().getMetric());
		} else if (condition.getTargetKey() != null) {
		    threshold = new SymptomStringThreshold(condition
			    .getTargetKey().getMetric());
		} else {
		    logger.info("No target metric key for symptom definition: "
			    + data.getName());
		}
	    }
	} else if (conditionType == Constants.ConditionTypeEnum.CONDITION_PROPERTY) {
	    /* Support PropertyCondition threshold in Symptom. */
	    PropertyCondition condition = (PropertyCondition) baseCondition;
	    Constants.ThresholdTypeEnum thresholdTypeEnum = condition
		    .getThresholdType();
	    if (thresholdTypeEnum == Constants.ThresholdTypeEnum.STATIC) {
		if (condition.getValueType() == Constants.ValueTypeEnum.NUMERIC) {
		    threshold = new SymptomDoubleThreshold(condition.getValue());
		} else {
		    threshold = new SymptomStringThreshold(
			    condition.getStringValue());
		}
	    } else if (thresholdTypeEnum == Constants.ThresholdTypeEnum.METRIC
		    || thresholdTypeEnum == Constants.ThresholdTypeEnum.PROPERTY) {
		if (condition.getLocalizedTargetKey() != null) {
		    threshold = new SymptomStringThreshold(condition
			    .getLocalizedTargetKey().getMetric());
		} else if (condition.getTargetKey() != null) {
		    threshold = new SymptomStringThreshold(condition
			    .getTargetKey().getMetric());
		} else {
		    logger.info("No target metric key for symptom definition: "
			    + data.getName());
		}
	    }
	} else if (conditionType == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
	    /* Support MessageEventCondition threshold in Symptom. */
	    MessageEventCondition condition = (MessageEventCondition) baseCondition;
	    threshold = new SymptomStringThreshold(condition.getEventMsg());
	}

	// Logging only: badge symptoms are reported when info logging is on; the result does not
	// depend on this block.
	if (logger.isInfoEnabled()) {
	    MetricKey metricKey = data.getMetricKey();
	    if (metricKey != null
		    && PolicyPackagePaginationUtil.badgeMetricKeys
		            .contains(metricKey.getAttribute().toLowerCase())) {
		logger.info("Added new badge symptom: id=" + data.getId()
		        + ", adapterKind=" + data.getAdapterKind()
		        + ", resourceKind=" + data.getResourceKind()
		        + ", metric=" + metricKey.toString());
	    }
	}

	// The condition type is stored so updateDefaultSymptomSettings can compare it against the
	// existing entry.
	return new Symptom(data.getInternalId(), objectState, false, threshold,
	        symptomState.getCondition().getType(), trigger);
    }

    private PackageEntry constructCustomProfile(CustomProfile customProfile) {
	// System profiles and profiles enabled in the base policy start enabled; all others start
	// disabled.
	ObjectState objectState = ObjectState.DEFAULT_DISABLED;
	if (customProfile.isSystemProfile()) {
	    objectState = ObjectState.DEFAULT_ENABLED;
	} else if (customProfile.isEnableInBasePolicy()) {
	    objectState = ObjectState.DEFAULT_ENABLED;
	}
	return new PackageEntry(customProfile.getId().toString(), objectState);
    }

    /**
     * Used only for first load with empty cache.
     */
    @SuppressWarnings ("unchecked")
    private void loadPolicyFromDB() {
	// Reads every document whose key starts with the policy prefix; values that are not Policy
	// objects are skipped.
	Collection<IGlobalSerializable> result = globalPersistence
	        .queryStartsWith(POLICY_NAME_SPACE, null, POLICY_DOC_PREFIX)
	        .values();
	for (IGlobalSerializable globalSerializable : result) {
	    if (globalSerializable instanceof Policy) {
		Policy policy = (Policy) globalSerializable;
		policyHelperCache.put(policy.getId(), policy);
		// Every loaded policy counts as updated, so all of them are validated on a first run.
		updatedPolicies.add(policy.getId());
	    }
	}
    }
}
