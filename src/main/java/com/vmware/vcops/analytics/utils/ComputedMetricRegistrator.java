/*
 * Registers and unregisters computed metric definitions on resource caches whose primary copy is
 * on this node. Registration groups local primary resources by policy and resource kind. It then
 * parses the expression strings into definitions per resource kind and fetches the attribute
 * packages for all groups in one call. Each group's metrics are filtered by the package's
 * attribute flags and mapped to every resource id in the group. Each resource is then registered
 * under its own lock. Unregistration skips policy lookup and filtering; lock timeouts and
 * registration exceptions are logged, not propagated.
 */
package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageInfo;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ComputedMetricRegistrator {
    private static final Logger logger = Logger.getLogger(ComputedMetricRegistrator.class);

    /**
     * The input maps each resource kind to metric keys and expression strings. Resources whose
     * kind is absent from it are never looked up for a policy.
     */
    public static void registerComputedMetrics(Map<ResourceKindKey, Map<MetricKey, String>> rkComputedMetrics) {
        if (rkComputedMetrics == null || rkComputedMetrics.isEmpty()) {
            logger.info("rkComputedMetricsParsed is null or empty, nothing to register");
            return;
        }

        final PolicyAttributePackageService policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        //    keep in a map so that if there are multiple RKs having a CM on the same policy,
        //         the package info lookup will just need to happen once.
        final Map<PolicyResourceKindKey, Set<Integer> > policyKeysToResources = new HashMap<>();

        // only resources whose primary cache is on the local node are processed
        final Collection<ResourceCache> resCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();

        for (ResourceCache resCache : resCaches) {
            final ResourceKindKey resKndKey = resCache.getResourceKindKey();
            if (!rkComputedMetrics.containsKey(resKndKey)) {
                // the local primary node does not contain any resource of this rk
                // or this rk doesn't have any computed metrics
                continue;
            }

            final int resourceId = resCache.getResourceId();
            final UUID resourceUuid = resCache.getResourceUuid();

            final UUID resourcePolicyId = policyAttributePackageService.getResourcePolicyId(resourceUuid);
            assert resourcePolicyId != null;
            // Resources of the same kind under the same policy produce equal keys and so share one
            // id set.
            final PolicyResourceKindKey prkKey = new PolicyResourceKindKey(resourcePolicyId, resKndKey);

            // Example: three resources of one kind, two under policy P1 and one under P2, give two
            // entries: (P1, kind) with two ids and (P2, kind) with one id.
            Set<Integer> resIds = policyKeysToResources.get(prkKey);
            if (resIds == null) {
                resIds = new HashSet<Integer>();
                policyKeysToResources.put(prkKey, resIds);
            }

            resIds.add(resourceId);
        }

        // Resources that share a policy key all map to the same metric-map instance, not to
        // copies.
        final Map<Integer, Map<MetricKey, ComputedMetricDef>> resourceComputedMetrics =
                getResourceComputedMetrics(rkComputedMetrics, policyKeysToResources);

        if (resourceComputedMetrics == null || resourceComputedMetrics.isEmpty()) {
            logger.info("resourceComputedMetrics is null or empty, nothing to register");
            return;
        }

        for (Map.Entry<Integer, Map<MetricKey, ComputedMetricDef>> resCmEntry : resourceComputedMetrics.entrySet()) {
            final Integer resourceId = resCmEntry.getKey();
            // The cache is fetched again by id because the first pass kept only ids; a resource no
            // longer found locally is logged and skipped.
            final ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(resourceId);
            if (resCache == null) {
                logger.warn("resource cache with id = " + resourceId + " not found during second lookup.");
                continue;
            }
            final Map<MetricKey, ComputedMetricDef> computedMetrics = resCmEntry.getValue();
            registerResComputedMetrics(resCache, computedMetrics);
        }
    }

    /**
     * Wraps each expression in a ComputedMetricDef keyed by the same metric key. Kinds with null
     * or empty expression maps are dropped, so the result can be empty even for non-empty input.
     * Null is returned only for null or empty input.
     */
    private static Map<ResourceKindKey, Map<MetricKey, ComputedMetricDef>> parseResKndComputedMetrics(
            Map<ResourceKindKey, Map<MetricKey, String>> rkComputedMetrics)
    {
        if (rkComputedMetrics == null || rkComputedMetrics.isEmpty()) {
            return null;
        }

        final Map<ResourceKindKey, Map<MetricKey, ComputedMetricDef>> rkComputedMetricsParsed = new HashMap<>(rkComputedMetrics.size());
        for (Map.Entry<ResourceKindKey, Map<MetricKey, String>> resKndCmEntries : rkComputedMetrics.entrySet()) {
            final Map<MetricKey, String> metricExpressions = resKndCmEntries.getValue();
            if (metricExpressions == null || metricExpressions.isEmpty()) {
                // no meaningful data, continue
                continue;
            }
            final Map<MetricKey, ComputedMetricDef> metricCms = new HashMap<>(metricExpressions.size());
            for (Map.Entry<MetricKey, String> metricExpEntry : metricExpressions.entrySet()) {
                final MetricKey mk = metricExpEntry.getKey();
                final ComputedMetricDef cmDef = new ComputedMetricDef(mk, metricExpEntry.getValue());
                metricCms.put(mk, cmDef);
            }
            rkComputedMetricsParsed.put(resKndCmEntries.getKey(), metricCms);
        }

        return rkComputedMetricsParsed;
    }

    /**
     * Returns null rather than an empty map when there are no policy keys, no parsed metrics, or
     * no attribute packages. Callers must check for null as well as empty.
     */
    public static Map<Integer, Map<MetricKey, ComputedMetricDef>> getResourceComputedMetrics(
            Map<ResourceKindKey, Map<MetricKey, String>> resKndCmExpressionMap,
            Map<PolicyResourceKindKey, Set<Integer> > policyKeysToResources)
    {
        assert resKndCmExpressionMap != null;
        assert policyKeysToResources != null;

        if (policyKeysToResources.isEmpty()) {
            logger.info("policyKeysToResources is empty");
            return null;
        }

        final Map<ResourceKindKey, Map<MetricKey, ComputedMetricDef>> resKndComputedMetricsMap = parseResKndComputedMetrics(resKndCmExpressionMap);
        if (resKndComputedMetricsMap == null || resKndComputedMetricsMap.isEmpty()) {
            logger.info("No Computed Metrics");
            return null;
        }

        // every key in policyKeysToResources will have an attributePackageInfo given
        // the assumption that every package have an attribute package info pre-created
        final Set<PolicyResourceKindKey> policyResKndKeys = new HashSet<>(policyKeysToResources.keySet());
        final PolicyAttributePackageService policyAttrPckgeService = AnalyticsEngine.getPolicyAttributePackageService();
        final Collection<PolicyAttributePackageInfo> attributePackagesInfo = policyAttrPckgeService.getAttributePackagesInfo(policyResKndKeys);
        assert attributePackagesInfo != null;

        if (attributePackagesInfo.isEmpty()) {
            logger.info("attributePackagesInfo is empty");
            return null;
        }

        final Map<Integer, Map<MetricKey, ComputedMetricDef>> resourceComputedMetrics = new HashMap<>();
        for (PolicyAttributePackageInfo policyAttrPkgInfo : attributePackagesInfo) {
            // A package whose resource kind has no parsed metric map, or an empty one, is skipped.
            final Map<MetricKey, ComputedMetricDef> resKndComputedMetrics = resKndComputedMetricsMap.get(policyAttrPkgInfo.resourceKindKey);
            if (resKndComputedMetrics == null || resKndComputedMetrics.isEmpty()) {
                continue;
            }

            final Map<MetricKey, Boolean> packageAttributes =  policyAttrPkgInfo.rkAttributeInfo.getAttributes(null);
            final Map<MetricKey, ComputedMetricDef> resComputedMetrics = new HashMap<>(resKndComputedMetrics.size());
            if (packageAttributes == null || packageAttributes.isEmpty()) {
                // no attribute selection, so all computed metrics of the rk are registered
                resComputedMetrics.putAll(resKndComputedMetrics);
            } else {
                for (Map.Entry<MetricKey, ComputedMetricDef> rkComputedMetricsEntry : resKndComputedMetrics.entrySet()) {
                    final MetricKey rkComputedMetricKey = rkComputedMetricsEntry.getKey();
                    final Boolean isMonitored = packageAttributes.get(rkComputedMetricKey);

                    assert( isMonitored != null || !packageAttributes.containsKey(rkComputedMetricKey));

                    // Only an explicit false drops a metric; a key absent from the package's
                    // attributes is kept. Example: metrics {a, b, c} with attributes {a: true, b:
                    // false} keep a and c.
                    if (isMonitored == null || isMonitored) {
                        resComputedMetrics.put(rkComputedMetricKey, rkComputedMetricsEntry.getValue());
                    }
                }
            }

            // The key is rebuilt from the package's policy and kind, so the lookup below depends
            // on it equalling a key built during grouping in registerComputedMetrics.
            final PolicyResourceKindKey policyResKndKey =
                    new PolicyResourceKindKey(policyAttrPkgInfo.policyId, policyAttrPkgInfo.resourceKindKey);

            final Set<Integer> resIds = policyKeysToResources.get(policyResKndKey);
            assert resIds != null && !resIds.isEmpty();

            if (logger.isDebugEnabled()) {
                logger.debug("resources = " + resIds  + " have " + resComputedMetrics.size() + " computed metrics.");
            }

            // Each id receives the same map instance. If two packages produced the same key, the
            // later put would replace the earlier map for those ids.
            for (Integer resId : resIds) {
                //add resource's CMs
                resourceComputedMetrics.put(resId, resComputedMetrics);
            }
        }

        return resourceComputedMetrics;
    }

    /**
     * The resource lock is held for the whole registration and always released in finally. An
     * exception from registration is logged, so the caller's loop still reaches the other
     * resources. A null lock skips registration entirely and logs the metric keys instead.
     */
    private static void registerResComputedMetrics(ResourceCache resCache, Map<MetricKey, ComputedMetricDef> resComputedMetrics) {
        assert resCache != null;
        assert resComputedMetrics != null && !resComputedMetrics.isEmpty();

        Lock<Integer> lock = LockManager.lockResource(resCache.getResourceId());
        if (lock != null) {
            try {
                resCache.registerComputedMetrics(resComputedMetrics);
            } catch (Exception ex) {
                logger.error("failed to register computed metrics for resource UUID = " + resCache.getResourceUuid(), ex);
            } finally {
                LockManager.unlockResource(lock);
            }
        } else {
            logger.error("Unable to obtain lock within timeout for resourceId - " + resCache.getResourceId() +
                    " and hence unable to register computed metrics for metrics - " +
                    CommonUtils.getStringContentForCollection(resComputedMetrics.keySet(), 10000));
        }
    }

    /**
     * Unlike registration, no policy or attribute filtering is done: each local primary resource
     * whose kind maps to a non-empty key set has those keys removed.
     */
    public static void unregisterComputedMetrics(Map<ResourceKindKey, Set<MetricKey>> rkComputedMetrics) {
        if (rkComputedMetrics == null || rkComputedMetrics.isEmpty()) {
            return;
        }

        // only resources whose primary cache is on the local node are processed
        final Collection<ResourceCache> resCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();

        for (ResourceCache resCache : resCaches) {
            final ResourceKindKey resKndKey = resCache.getResourceKindKey();
            final Set<MetricKey> cmKeys = rkComputedMetrics.get(resKndKey);
            if (cmKeys == null || cmKeys.isEmpty()) {
                continue;
            }

            unregisterResComputedMetrics(resCache, cmKeys);
        }
    }

    /**
     * Uses the same lock, release and logging pattern as registerResComputedMetrics, so one
     * resource's failure does not stop the others.
     */
    private static void unregisterResComputedMetrics(ResourceCache resCache, Set<MetricKey> cmKeys) {
        assert(cmKeys != null && !cmKeys.isEmpty());

        Lock<Integer> lock = LockManager.lockResource(resCache.getResourceId());
        if (lock != null) {
            try {
                resCache.unregisterComputedMetrics(cmKeys);
            } catch (Exception ex) {
                logger.error("failed to unregister computed metrics for resource UUID = " + resCache.getResourceUuid(), ex);
            } finally {
                LockManager.unlockResource(lock);
            }
        } else {
            logger.error("Unable to obtain lock within timeout for resourceId - " + resCache.getResourceId() +
                    " and hence unable to unregister computed metrics for metrics - " +
                    CommonUtils.getStringContentForCollection(cmKeys, 10000));
        }
    }
}
