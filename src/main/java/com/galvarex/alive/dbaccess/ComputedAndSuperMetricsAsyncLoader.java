/*
 * Loads, in two passes, the computed-metric and super-metric definitions that apply to the cached
 * resources, and answers lookups from the results. The first pass collects computed-metric
 * expressions per adapter and resource kind. It groups resource integer ids by policy and resource
 * kind, then hands both maps to ComputedMetricRegistrator to build definitions per resource. The
 * second pass gathers the super metrics enabled in each effective policy, fetches their formulas
 * in one call, and stores definition sets per policy and resource kind. Both getters call
 * assertCacheLoaded and then read the maps that doLoad fills.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache.ResourceInfo;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.utils.ComputedMetricRegistrator;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public class ComputedAndSuperMetricsAsyncLoader extends CacheAsyncLoaderBase {
	private static final Logger logger = Logger.getLogger(ComputedAndSuperMetricsAsyncLoader.class);

	/**
	 * Resource kinds to scan for computed-metric expressions, keyed by adapter key; the
	 * constructor asserts it is not null.
	 */
	private final Map<String, Set<ResourceKind>> adapterKeyResKinds;
	
	/**
	 * Computed metrics keyed by resource integer id and then metric key; it is never assigned when
	 * no resource kind defines a computed metric, so every reader checks it for null.
	 */
	private Map<Integer, Map<MetricKey, ComputedMetricDef>> computedMetrics;
	/**
	 * Fetched once in the constructor; used while loading and in getSuperMetrics to map a resource
	 * UUID to its policy id.
	 */
	private PolicyAttributePackageService policyAttributePackageService;
	/**
	 * Super-metric definition sets keyed by policy and resource kind; getSuperMetrics tries the
	 * exact kind first and then the entry for VMConstants.ALL_RESOURCE_KIND_KEY.
	 */
	private Map<PolicyResourceKindKey, Set<ComputedMetricDef>> policySuperMetrics = new HashMap<PolicyResourceKindKey, Set<ComputedMetricDef>>();


	public ComputedAndSuperMetricsAsyncLoader(Map<Integer, ResourceInfo> resourceInfos,
											  ExecutorService executorService,
											  Map<String, Set<ResourceKind>> adapterKeyResKinds) {
		super(resourceInfos, executorService);
		assert adapterKeyResKinds != null;
		this.adapterKeyResKinds = adapterKeyResKinds;

		policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
	}

	@Override
	protected void doLoad() {
		// Each pass is timed separately and its duration in milliseconds is logged at info level.
		long time = System.currentTimeMillis();
		loadComputedMetrics();
		logger.info("loadComputedMetrics:" + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		loadSuperMetrics();
		logger.info("loadSuperMetrics:" + (System.currentTimeMillis() - time));
	}

	private void loadComputedMetrics() {
		assert adapterKeyResKinds != null;

		logger.info("loadComputedMetrics started");
		final Map<ResourceKindKey, Map<MetricKey, String>> resKndCmExpressionMap = new HashMap<ResourceKindKey, Map<MetricKey, String>>();

		long time = System.currentTimeMillis();
		// Step one: for each adapter's resource kinds, keep only kinds with at least one
		// computed-metric expression, keyed by adapter key plus resource kind key.
		for (Map.Entry<String, Set<ResourceKind>> adapterKeyResKindsEntry : adapterKeyResKinds.entrySet()) {
			Set<ResourceKind> resourceKinds = adapterKeyResKindsEntry.getValue();

			for(ResourceKind resourceKind : resourceKinds) {
				ComputedMetricExpressions exprs = new ComputedMetricExpressions(resourceKind.getComputedMetrics());
				assert exprs.metricExpressions != null;
				if (exprs.metricExpressions.isEmpty()) {
					continue;
				}

				ResourceKindKey rkKey = new ResourceKindKey(adapterKeyResKindsEntry.getKey(), resourceKind.getKey());

				// The expressions are copied into a fresh HashMap, so the stored map is separate
				// from the ComputedMetricExpressions instance's own map.
				final Map<MetricKey, String> resKndComputedMetrics = new HashMap<MetricKey, String>(exprs.metricExpressions);
				resKndCmExpressionMap.put(rkKey, resKndComputedMetrics);
			}
		}
		logger.debug("loadComputedMetrics:resKndIteration took " + (System.currentTimeMillis() - time) + " ms.");

		// With no expressions for any kind, the grouping and registration below are skipped and
		// computedMetrics is not assigned.
		if(!resKndCmExpressionMap.isEmpty()) {
			final Map<PolicyResourceKindKey, Set<Integer>> policyKeysToResources = new HashMap<PolicyResourceKindKey, Set<Integer>>();
			time = System.currentTimeMillis();
			// Step two: group resource integer ids by policy id and resource kind. For example,
			// two resources of one kind under policy P become one key (P, kind) holding both ids,
			// while resources of kinds without expressions are skipped.
			for(ResourceInfo resourceInfo : resourceInfos.values()) {
				UUID uuid = resourceInfo.cachedData.getUuid();
				UUID resourcePolicyId = policyAttributePackageService.getResourcePolicyId(uuid);
				assert resourcePolicyId != null : "policy id is null for resource id = " + uuid;

				ResourceKey resourceKey = resourceInfo.cachedData.getResourceKey();
				// The kind key is rebuilt from the resource key so that it equals the keys built
				// from adapterKeyResKinds in step one; only then does the containsKey check match.
				ResourceKindKey resKndKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
				if (!resKndCmExpressionMap.containsKey(resKndKey)) {
					// no computed metrics are defined for this resource kind
					continue;
				}
				PolicyResourceKindKey policyResKndKey = new PolicyResourceKindKey(resourcePolicyId, resKndKey);
				Set<Integer> resIds = policyKeysToResources.get(policyResKndKey);
				if(resIds == null) {
					resIds = new HashSet<Integer>();
					policyKeysToResources.put(policyResKndKey, resIds);
				}
				resIds.add(resourceInfo.cachedData.getIntId());
			}
			logger.debug("loadComputedMetrics:resIteration took " + (System.currentTimeMillis() - time) + " ms.");


			time = System.currentTimeMillis();
			// The registrator combines the expressions per kind with the resource groups per
			// policy and kind to yield definitions per resource id; the result may be null, which
			// the log line below allows for.
			this.computedMetrics = ComputedMetricRegistrator.getResourceComputedMetrics(resKndCmExpressionMap, policyKeysToResources);
			logger.debug("loadComputedMetrics:getResourceComputedMetrics took " + (System.currentTimeMillis() - time) + " ms.");
			logger.debug("Number of resources which have computed metrics: " + ((computedMetrics != null) ? computedMetrics.size() : 0));
		}

		logger.info("loadComputedMetrics finished");
	}

	/**
	 * Builds policySuperMetrics in three steps. It finds the effective policy of each cached
	 * resource, collects the super-metric ids each of those policies enables per resource kind,
	 * and then fetches all enabled super metrics at once to turn those ids into definitions.
	 */
	private void loadSuperMetrics() {
		final DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		final IUserDataService userDataService = dataServiceContainer.getUserDataService();

		// A set, so a policy shared by many resources has its package read only once below.
		final Set<UUID> effectivePolicyIds = new HashSet<UUID>();
		final Set<UUID> allEnabledSuperMetrics = new HashSet<UUID>();
		for(Integer resourceId : resourceInfos.keySet()) {
			UUID policyId = AnalyticsEngine.getEffectivePolicyIdByResourceIntegerId(resourceId);
			effectivePolicyIds.add(policyId);
		}

		final Map<PolicyResourceKindKey, Set<UUID>> superMetricsEnabledInEachEffectivePolicy =  new HashMap<PolicyResourceKindKey, Set<UUID>>(effectivePolicyIds.size());
		for (UUID policyId : effectivePolicyIds) {
			PolicySuperMetricPackage superMetricPackage = policyAttributePackageService.getPolicySuperMetricPackage(policyId);
			// A policy without a super-metric package adds no entries.
			if(superMetricPackage == null) {
				continue;
			}
			final Map<ResourceKindKey, Set<UUID>> resourceKindSuperMetrics = superMetricPackage.getResourceKindSuperMetrics();
			for (Map.Entry<ResourceKindKey, Set<UUID>> entry : resourceKindSuperMetrics.entrySet()) {
				final ResourceKindKey resourceKindKey = entry.getKey();
				Set<UUID> superMetricIds = entry.getValue();
				if (superMetricIds != null) {
					allEnabledSuperMetrics.addAll(superMetricIds);
				} else {
					// A null id set is stored as an empty set so that the final loop can size and
					// iterate it; that key then maps to an empty definition set.
					superMetricIds = Collections.emptySet();
				}
				superMetricsEnabledInEachEffectivePolicy.put(
					new PolicyResourceKindKey(policyId, resourceKindKey),
					superMetricIds
				);
			}
		}

		// All enabled ids across policies are fetched in a single call. Each result becomes one
		// ComputedMetricDef whose metric key is derived from the super metric's UUID, and every
		// policy enabling it shares that instance.
		final List<SuperMetric> superMetricsResult = userDataService.getSuperMetrics(allEnabledSuperMetrics);
		final Map<UUID, ComputedMetricDef> allEnabledSuperMetricsDefMap  = new HashMap<UUID, ComputedMetricDef>(superMetricsResult.size());

		for (SuperMetric sm : superMetricsResult) {
			final UUID superMetricUUID = sm.getUuid();
			final MetricKey superMetricKey = PlatformConstants.superMetricKeyByUuid(superMetricUUID);
			allEnabledSuperMetricsDefMap.put(superMetricUUID, new ComputedMetricDef(superMetricKey, sm.getFormula(), sm.getName()));
		}

		// Step three: replace each policy and kind entry's ids with the shared definitions built
		// above.
		for (Map.Entry<PolicyResourceKindKey, Set<UUID>> policyResourceKindKeySetEntry : superMetricsEnabledInEachEffectivePolicy.entrySet()) {
			final PolicyResourceKindKey key = policyResourceKindKeySetEntry.getKey();
			final Set<UUID> superMetricIds = policyResourceKindKeySetEntry.getValue();
			Set<ComputedMetricDef> cmList = new HashSet<ComputedMetricDef>(superMetricIds.size());
			for(UUID uuid : superMetricIds) {
				final ComputedMetricDef computedMetricDef = allEnabledSuperMetricsDefMap.get(uuid);
				cmList.add(computedMetricDef);
			}

			policySuperMetrics.put(key, cmList);
		}
	}

	/**
	 * computed metrics per resource are cached, so they do not need defensive copying
	 */
	public Collection<ComputedMetricDef> getComputedMetrics(Integer resourceId) {
		assertCacheLoaded();
		// Null is returned both when no computed metrics were loaded and when the resource has
		// none; a found result is the values view of the cached map.
		if(computedMetrics != null) {
			Map<MetricKey, ComputedMetricDef> result = computedMetrics.get(resourceId);
			if(result != null) {
				return result.values();
			}
		}

		return null;
	}

	/**
	 * if policySuperMetrics contains neither a Set{@link ComputedMetricDef} for the resource kind nor one for all resource kinds
	 * of the resource's policy, then null would be returned
	 * @param resourceUuid identifies resource
	 * @param resourceKey identifies kind of the resource
	 * @return the cached Set{@link ComputedMetricDef}, or an empty list if the resource has no policy
	 */
	public Collection<ComputedMetricDef> getSuperMetrics(UUID resourceUuid, ResourceKey resourceKey) {
		assertCacheLoaded();
		assert policySuperMetrics != null;

		// The policy id is asked of the service at call time rather than taken from data stored by
		// the load; a missing policy yields an empty list.
		UUID policyId = policyAttributePackageService.getResourcePolicyId(resourceUuid);
		if(policyId == null) {
			return Collections.emptyList();
		}
		ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
		Collection<ComputedMetricDef> result = policySuperMetrics.get(new PolicyResourceKindKey(policyId, resourceKindKey));
		if(result != null) {
            return result;
        }
		// Fallback to the set for all resource kinds of the policy. With policy P and kind K, (P,
		// K) is tried first and then (P, ALL_RESOURCE_KIND_KEY); null results if neither is
		// present.
		return policySuperMetrics.get(new PolicyResourceKindKey(policyId, VMConstants.ALL_RESOURCE_KIND_KEY));
	}
}
