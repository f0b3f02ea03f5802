/*
 * Builds and serves two kinds of policy-derived packages to analytics callers: metric attribute
 * packages keyed by policy and resource kind, and super metric packages keyed by policy alone.
 * Resource-based lookups first resolve the resource's effective policy through AnalyticsEngine,
 * then read from two caches that build packages from the policy service's package settings.
 * initialize() must run before anything else, because it fetches the policy service, effective
 * policy manager and local resource data cache, and registers a listener. That listener queues
 * policy and resource changes on a single-thread executor, whose tasks rebuild cached packages and
 * reload affected resources found in the local primary resource cache region. Super metric
 * formulas are numbered through one shared formula-to-version map.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.statsplatform.persistence.globaldata.GroupInstanceInfo;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttribute;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageInfo;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageServiceInterface;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage.SMInfo;
import com.vmware.vcops.platform.common.policy.ResourcePolicyMap;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * PolicyAttributePackageService is an implementation of {@link PolicyAttributePackageServiceInterface}
 * that provides {@link PolicyAttributePackage} and {@link PolicySuperMetricPackage} objects to
 * Analytics internal clients. The following is a brief summary of the methods:
 *
 * public UUID getResourcePolicyId(UUID resourceId);
 *
 * public ResourcePolicyMap getResourcesPolicyIds(Collection<UUID> resourceIds);
 *
 * public{@link PolicyAttributePackage} getResourceAttributePackage(UUID resourceId);
 *
 * public {@link PolicySuperMetricPackage} getResourceSuperMetricPackage(UUID resourceId);
 *
 *
 * {@link PolicyAttributePackageService} uses to following class to implement the interface:
 *
 * {@link PolicyAttributePackage} and its usage is described at {@link PolicyAttributePackage}
 * {@link PackageSettings} extracted from {@link Policy} for a supported resource kind
 *
 */
public class PolicyAttributePackageService
implements PolicyAttributePackageServiceInterface {
    private static final Logger logger = Logger
            .getLogger(PolicyAttributePackageService.class);
    /**
     * Empty set placed in the listener's policy filter for both METRIC_ATTRIBUTE and
     * SUPER_METRIC_ATTRIBUTE; how an empty kind set is read is up to the policy service that
     * receives the filter.
     */
    private static final Set<ResourceKindKey> ALL_RESOURCE_KINDS = Collections
            .emptySet();

    /**
     * Cache of attribute packages per policy and resource kind; AttributePackageCache.loadValue
     * fills entries on lookup misses, and updatePolicy refreshes them through update() when the
     * listener reports changes.
     */
    private AttributePackageCache attributePackageCache = new AttributePackageCache();
    /**
     * Cache of super metric packages keyed only by policy id, so one package holds the super
     * metrics of every resource kind in that policy.
     */
    private SuperMetricPackageCache superMetricPackageCache = new SuperMetricPackageCache();
    /**
     * The four services below stay null until initialize() assigns them; calling lookups such as
     * isValidPolicyId or getAllPolicyIds before then fails with a NullPointerException.
     */
    private IPolicyService policyCacheService = null;
    private IResourceDataCachingService resourceDataCachingService = null;
    private EffectivePolicyManager effectivePolicyManager = null;
    private SMFormulaCache smFormulaCache = null;

    /**
     * Initialize the {@link PolicyAttributePackageService}. Register with {@link IPolicyService}
     * for Policy changes. {@link IPolicyService} will callback on @{link IPolicyCacheUpdateListener#policyCacheContentChanged },
     * which in turn will callback on {@link PolicyAttributePackageUpdater#policyChange},
     * to build {@link PolicyAttributePackage} and {@link PolicySuperMetricPackage} for the
     * changed policies and resource kinds. The updated packages will be used for running
     * analytics.
     *
     */
    @Override
    public void initialize() {
        // Initiatization order of local policy cache, effective policy cache,
        // resource data cache and resource cache services must be preserved.
        this.policyCacheService = AnalyticsEngine.getPolicyService();
        // Each dependency is checked right after it is fetched, so a missing one aborts initialize
        // with a RuntimeException before the listener is registered and no change callbacks are
        // ever delivered.
        if (this.policyCacheService == null) {
            throw new RuntimeException("PolicyService is not initialized");
        }

        this.effectivePolicyManager = AnalyticsEngine
                .getEffectivePolicyManager();
        if (this.effectivePolicyManager == null) {
            throw new RuntimeException(
                    "EffectivePolicyManager is not initialized");
        }

        DataServiceContainer dataServiceContainer = ControllerMain.controller
                .getDataServiceContainer();
        // The resource data caching service maps resource UUIDs to resource keys and internal ids;
        // getResourceKindKey and getAffectedResources depend on it.
        this.resourceDataCachingService = dataServiceContainer
                .getLocalResourceDataCachingService();
        if (this.resourceDataCachingService == null) {
            throw new RuntimeException(
                    "ResourceDataCacheService is not initialized");
        }

        // After this call the policy service may invoke policyCacheContentChanged and
        // effectiveResourcePolicyChanged, both of which only queue work on the updater's executor
        // thread.
        this.policyCacheService
        .registerPolicyCacheUpdateListener(new PolicyCacheListener());

        // The formula cache is shared by every super metric package built later, so formula
        // version numbers are consistent across policies.
        this.smFormulaCache = new SMFormulaCache();
        logger.info("PolicyAttributePackageService initialized");
    }

    /**
     * Get the default policyId
     *
     * @return {@link UUID}
     */
    @Override
    public UUID getDefaultPolicyId() {
        // Delegates to AnalyticsEngine; this service keeps no default policy state of its own.
        return AnalyticsEngine.getDefaultPolicyId();

    }

    /**
     * Validation for a policyId
     *
     * @param policyId
     * @return
     */
    @Override
    public boolean isValidPolicyId(UUID policyId) {
        // Delegates to the policy service obtained in initialize().
        return policyCacheService.isValidPolicyId(policyId);
    }

    /**
     * Get the {@link PolicyAttributePackage} for a resource
     *
     * @param resourceId
     * @return
     * @throws IllegalArgumentException if resourceId is null
     */
    @Override
    public PolicyAttributePackage getResourceAttributePackage(UUID resourceId) {
        // A null id is rejected, but a resource with no effective policy makes this method return
        // null instead of throwing.
        if (resourceId == null) {
            throw new IllegalArgumentException("Null resource id");
        }

        UUID effectivePolicyUuid = getResourcePolicyId(resourceId);
        // The kind key comes from the local resource data cache; for a resource missing there it
        // is null, and the lookup then runs with a null resource kind, which
        // constructAttributePackage turns into a null result.
        return (null == effectivePolicyUuid) ? null
                : getPolicyAttributePackage(effectivePolicyUuid,
                        getResourceKindKey(resourceId));
    }

    /**
     * Get the {@link PolicyAttributePackage} for the provided {@link policyId}
     * and {@link ResourceKindKey}
     * ResourceKindKey is a combination of adapter kind and resource kind
     *
     * @param policyId
     * @param resourceKindKey
     * @return
     */
    public PolicyAttributePackage getPolicyAttributePackage(UUID policyId,
            ResourceKindKey resourceKindKey) {
        // Combines policy id and adapter/resource kind into the single key used by
        // attributePackageCache.
        PolicyResourceKindKey key = new PolicyResourceKindKey(policyId,
                resourceKindKey);
        return this.getPolicyAttributePackage(key);
    }

    /**
     * Get the {@link PolicyAttributePackage} for the providied {@link PolicyResourceKindKey}
     *
     * @param policyResKndKey
     * @return
     */
    @Override
    public PolicyAttributePackage getPolicyAttributePackage(
            PolicyResourceKindKey policyResKndKey) {
        // Unlike the resource-based methods, a null key is logged and answered with null rather
        // than an exception.
        if (policyResKndKey == null) {
            logger.info("No PolicyAttributePackage found: null PolicyResourceKindKey");
            return null;
        }
        // Per the loadValue documentation, a miss lets the cache build the package from the policy
        // service before returning.
        PolicyAttributePackage policyAttributePackage = this.attributePackageCache
                .get(policyResKndKey);

        if (policyAttributePackage == null) {
            // Only runs diagnostics that log why no package exists; it never changes the returned
            // value or the cache.
            checkIfPolicyExists(policyResKndKey);
        }

        return policyAttributePackage;
    }

    /**
     * Builds one info object per distinct key that has a package, fetches attribute metadata for
     * all involved adapter and resource kinds with one controller call, then gives each info a
     * private copy of its kind's metadata with the package's attributes marked as monitored and
     * group instances added. Null or empty input, keys without packages, or a completely failed
     * controller call all yield an empty list.
     */
    @Override
    public Collection<PolicyAttributePackageInfo> getAttributePackagesInfo(
            Collection<PolicyResourceKindKey> policyKeys) {
        if (policyKeys == null || policyKeys.isEmpty()) {
            return Collections.emptyList();
        }

        // first get all related attribute packages, trash non existent ones
        List<PolicyAttributePackageInfo> aps =
                new ArrayList<PolicyAttributePackageInfo>(policyKeys.size());
        Map<PolicyResourceKindKey, PolicyAttributePackage> attributePackages =
                new HashMap<PolicyResourceKindKey,PolicyAttributePackage>(policyKeys.size());
        for (PolicyResourceKindKey policyKey: policyKeys) {
            // Duplicate keys in the input are skipped, so each package is fetched and reported
            // once.
            if (attributePackages.containsKey(policyKey)) {
                continue;
            }

            PolicyAttributePackage ap = getPolicyAttributePackage(
                    policyKey.getPolicyId(), policyKey.getResourceKindKey());
            // Keys whose policy has no package for that kind are dropped and get no info entry in
            // the result.
            if (ap == null) {
                continue;
            }

            attributePackages.put(policyKey, ap);
        }

        if (attributePackages.isEmpty()) {
            return Collections.emptyList();
        }

        // Extract ids of all relevant adapter and resource kinds
        Set<String> adapterKinds = new HashSet<String>();
        Set<String> resourceKinds = new HashSet<String>();
        // Adapter kind and resource kind names go into separate sets so one controller request
        // covers every package; the info object for each package is created in the same pass.
        for (PolicyAttributePackage attributePackage : attributePackages.values()) {
            adapterKinds.add(attributePackage.getResourceKindKey().adapterKind);
            resourceKinds.add(attributePackage.getResourceKindKey().resourceKind);

            aps.add(constructPolicyAttributePackage(attributePackage));
        }

        // The controller client comes from the analytics init parameters, not from initialize().
        ControllerClient controllerClient = AnalyticsMain.analytics.getInitParam().controllerClient;

        ResourceKindAttributeParam param = new ResourceKindAttributeParam();
        param.adapterKinds.addAll(adapterKinds);
        param.resourceKinds.addAll(resourceKinds);
        // localized names and units are not requested
        param.retrieveLocalizedNames = false;
        param.retrieveUnits = false;

        ResourceKindAttrInfos rkAttrInfos = controllerClient.getResourceKindAttributes(param);
        // Only a complete failure is treated as an error; a partly failed result is still used for
        // whatever kinds it contains.
        if (rkAttrInfos.isFailedCompletely()) {
            logger.error("failed to get resource kind attributes: " + rkAttrInfos.getErrorMessage());
            return Collections.emptyList();
        }

        for (PolicyAttributePackageInfo ap : aps) {
            ResourceKindKey rkKey = ap.resourceKindKey;
            // The package is found again by the info's policy id and kind; this matches the map
            // key only because each info was built from its own package's id and kind.
            PolicyResourceKindKey apKey = new PolicyResourceKindKey(ap.policyId, rkKey);
            PolicyAttributePackage attributePackage = attributePackages.get(apKey);
            assert (attributePackage != null);

            ResourceKindAttrInfos.ResourceKindAttrInfo rkAttributeInfo =
                    rkAttrInfos.getRKAttributeInfo(attributePackage.getResourceKindKey());
            // When assertions are disabled, a kind missing from the controller result surfaces as
            // a NullPointerException at the clone below.
            assert (rkAttributeInfo != null);

            // work on a clone and mark the attributes of this policy's package as monitored
            ResourceKindAttrInfos.ResourceKindAttrInfo rkAttributeInfoClone = rkAttributeInfo.clone();

            // The clone matters because two policies can have packages for the same kind and would
            // otherwise share and overwrite one metadata entry; each attribute key is parsed into
            // a MetricKey, and a key that fails is logged and skipped so the rest are still
            // marked.
            for (String attribute : attributePackage.getAttributeKeys()) {
                try {
                    rkAttributeInfoClone.updateMonitoringAttribute(MetricKeyReferences.getMetricKey(attribute), true);
                } catch (IllegalArgumentException e) {
                    logger.warn("Failed to update the monitoring state" +
                            " of attribute: " + attribute + " exception: " + ExceptionUtils.getMessage(e));
                }
            }

            // now add the subgroups specific to this policy
            Map<String, GroupInstanceInfo> instanceInfos = null;
            ResourceKindAttrInfos.ResourceKindAttrInfo attributeInfo =
                    rkAttrInfos.getRKAttributeInfo(rkKey);
            // Group trees are flattened into a map by full group path; processGroupInfo leaves out
            // groups without instance names or without a path.
            if ((attributeInfo != null) && (attributeInfo.resourceGroups != null)) {
                instanceInfos = new HashMap<String, GroupInstanceInfo>();
                for (ResourceKindAttrInfos.ResourceKindAttrGroup resourceGroup :
                    attributeInfo.resourceGroups.values()) {
                    processGroupInfo(instanceInfos, resourceGroup);
                }
            }

            // With no group instances, the info just receives the clone carrying the monitoring
            // flags.
            if (instanceInfos == null || instanceInfos.isEmpty()) {
                ap.rkAttributeInfo = rkAttributeInfoClone;
                continue;
            }

            for (GroupInstanceInfo info : instanceInfos.values()) {
                Set<String> instanceNames = info.getInstanceNames();
                // Groups without instance names add nothing, so they are skipped before parsing
                // their path.
                if (instanceNames == null || instanceNames.isEmpty()) {
                    continue;
                }

                String groupPath = info.getGroupPath();
                MetricKey groupPathObj = MetricKeyReferences.getMetricKey(groupPath);
                try {
                    // A rejected group is logged and the remaining groups are still added to the
                    // same clone.
                    rkAttributeInfoClone.addInstances(groupPathObj, instanceNames);
                } catch (IllegalArgumentException e) {
                    logger.warn("Failed to addInstances to rkAttributeInfoClone " +
                            " exception: " + ExceptionUtils.getMessage(e));
                }
            }

            ap.rkAttributeInfo = rkAttributeInfoClone;
        }

        return aps;
    }

    /**
     * Builds an info holding only the package's policy id and resource kind; its rkAttributeInfo
     * is filled in later by getAttributePackagesInfo.
     */
    private PolicyAttributePackageInfo constructPolicyAttributePackage(PolicyAttributePackage attributePackage) {
        assert(attributePackage != null);

        ResourceKindKey rkKey = attributePackage.getResourceKindKey();
        UUID policyId = attributePackage.getPolicyId();

        return new PolicyAttributePackageInfo(policyId, rkKey);
    }

    /**
     * Walks a group and its children depth first, storing one GroupInstanceInfo per full group
     * path. A group with no instance names or no path returns early, so its children are not
     * visited either; for example, if group "A" has no instances but child "A:B" does, "A:B" is
     * never recorded. Equal paths overwrite the earlier entry.
     */
    private void processGroupInfo(Map<String, GroupInstanceInfo> groupInfo,
            ResourceKindAttrInfos.ResourceKindAttrGroup rkAttrGroup) {
        if (rkAttrGroup == null) {
            return;
        }
        if (rkAttrGroup.instanceNames == null ||
                rkAttrGroup.instanceNames.isEmpty()) {
            return;
        }
        String groupPath = rkAttrGroup.getFullName();
        if (groupPath == null || groupPath.isEmpty()) {
            return;
        }

        GroupInstanceInfo instanceInfo = new GroupInstanceInfo(groupPath);
        instanceInfo.addInstanceNames(rkAttrGroup.instanceNames);
        groupInfo.put(groupPath, instanceInfo);

        if (rkAttrGroup.childGroups == null) {
            return;
        }

        for (ResourceKindAttrInfos.ResourceKindAttrGroup childGroup : rkAttrGroup.childGroups.values()) {
            processGroupInfo(groupInfo, childGroup);
        }
    }

    /**
     * Get the SuperMetricPackage for a given resource id
     *
     * @param resourceId
     * @return
     * @throws IllegalArgumentException if resourceId is null
     */
    @Override
    public PolicySuperMetricPackage getResourceSuperMetricPackage(UUID resourceId) {
        if (resourceId == null) {
            throw new IllegalArgumentException("Null resource id");
        }

        // If the resource has no effective policy, the null policy id makes
        // getPolicySuperMetricPackage throw IllegalArgumentException, unlike
        // getResourceAttributePackage, which returns null.
        return getPolicySuperMetricPackage(getResourcePolicyId(resourceId));
    }

    /**
     * Get the SuperMetricPackage for a given policyId
     *
     * @param policyId
     * @return
     * @throws IllegalArgumentException if policyId is null
     */
    @Override
    public PolicySuperMetricPackage getPolicySuperMetricPackage(UUID policyId) {
        if (policyId == null) {
            throw new IllegalArgumentException("Null policy id");
        }

        // The cache holds no package for a policy whose super metric settings are missing or yield
        // no resource kinds, because constructSuperMetricPackage returns null then.
        return this.superMetricPackageCache.get(policyId);
    }

    /**
     * Get the policyId for the given resource id
     *
     * @param resourceId
     * @return
     */
    @Override
    public UUID getResourcePolicyId(UUID resourceId) {
        if (resourceId == null) {
            throw new IllegalArgumentException("Null resource id");
        }
        // The effective policy is resolved by AnalyticsEngine from the resource id alone, with no
        // caching in this class.
        return AnalyticsEngine.getEffectivePolicyId(resourceId);
    }

    /**
     * Get the resource policyIds for given list of resources
     *
     * @param resourceIds
     * @return
     */
    @Override
    public ResourcePolicyMap getResourcesPolicyIds(Collection<UUID> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            // Null or empty input still returns a map object, built from null, rather than null.
            return new ResourcePolicyMap(null);
        }

        Map<UUID, UUID> map = new HashMap<UUID, UUID>(resourceIds.size());
        for (UUID resourceId : resourceIds) {
            // Null resource ids and resources without an effective policy are left out, so the
            // returned map can hold fewer entries than the input.
            if (resourceId == null) {
                continue;
            }
            UUID policyId = getResourcePolicyId((resourceId));
            if (policyId == null) {
                continue;
            }

            map.put(resourceId, policyId);
        }

        return new ResourcePolicyMap(map);
    }

    /**
     * get all the policyIds in the system, including the default policyid
     *
     * @return a list of {@link UUID}s
     */
    @Override
    public Collection<UUID> getAllPolicyIds() {
        // Wrapped as a read-only view, so callers cannot modify the policy service's collection
        // through it.
        return Collections.unmodifiableCollection(this.policyCacheService
                .getAllPolicyIds());
    }

    /**
     * Actual method to update the {@link PolicyAttributePackage} and {@link PolicySuperMetricPackage}
     *
     * @param policyId
     * @param changes
     * @return
     */
    private boolean updatePolicy(UUID policyId,
            Map<PolicyElementType, Set<ResourceKindKey>> changes) {
        // Returns true only if some cached package changed; handlePolicyChange uses this result to
        // decide whether resources must be reloaded.
        if (policyId == null || changes == null) {
            return false;
        }
        boolean updated = false;
        // The policy is fetched filtered to the changed element types and kinds; a null result is
        // taken to mean the policy was deleted.
        Policy policy = this.policyCacheService.getPackagePolicyElements(
                policyId, changes);
        if (policy == null) {
            // the policy has been removed, remove all of its packages
            logger.info("Policy deleted, removing all packages: " + policyId);
            // Both caches are purged for a deleted policy, and the result is true if either of
            // them held anything for it.
            updated = this.attributePackageCache.removePolicy(policyId);
            if (this.superMetricPackageCache.remove(policyId) != null) {
                updated = true;
            }

            return updated;
        }

        // update packages for which the policy has changed
        for (Map.Entry<PolicyElementType, Set<ResourceKindKey>> change : changes
                .entrySet()) {
            PolicyElementType elementType = change.getKey();

            // Each changed resource kind gets its attribute package rebuilt from the filtered
            // policy; element types other than the two package types are ignored.
            if (elementType == PolicyElementType.METRIC_ATTRIBUTE) {
                Set<ResourceKindKey> resourceKindKeys = change.getValue();
                for (ResourceKindKey resourceKindKey : resourceKindKeys) {
                    if (this.attributePackageCache.update(policy,
                            resourceKindKey)) {
                        updated = true;
                    }
                }
            } else {
                if (elementType == PolicyElementType.SUPER_METRIC_ATTRIBUTE) {
                    // This lookup returns the same set as change.getValue(); a missing or empty
                    // set means no super metric update is attempted.
                    Set<ResourceKindKey> setOfChange = changes
                            .get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);
                    if (setOfChange != null && !setOfChange.isEmpty()) {
                        if (this.superMetricPackageCache.update(policy,
                                setOfChange)) {
                            updated = true;
                        }
                    }
                }
            }

        }

        return updated;
    }

    private ResourceKindKey getResourceKindKey(UUID resourceId) {
        // Translates a resource UUID into its adapter and resource kind through the local resource
        // data cache; returns null for a resource that cache does not know.
        ResourceKey resourceKey = this.resourceDataCachingService
                .getResourceKeyByUUID(resourceId);
        if (resourceKey == null) {
            return null;
        }
        return new ResourceKindKey(resourceKey.getAdapterKind(),
                resourceKey.getResourceKind());
    }

    /**
     * {@link PolicyAttributePackageCache} holds all existing {@link PolicyAttributePackage}s.
     * {@link PolicyAttributePackage} are cached by {@link PolicyResourceKindKey}s.
     * {@link PolicyAttributePackage} are updated by {@link PolicyAttributePackageUpdater}
     * when {@link IPolicyService} notifies {@link
     * IPolicyCacheUpdateListener}.policyCacheContentChanged()
     *
     */
    private class AttributePackageCache
    extends
    PolicyAttributePackageCache<PolicyResourceKindKey, PolicyAttributePackage> {
        /**
         *
         * {@link PolicyAttributePackageCache}.update() and {@link PolicyAttributePackageCache}.get()
         * loads {@link PolicyAttributePackage} for the given {@link PolicyResourceKindKey}.
         * Returns null if the key is null
         */
        @Override
        PolicyAttributePackage loadValue(PolicyResourceKindKey key) {
            // Builds the package for one policy and kind by asking the policy service for just
            // that kind's METRIC_ATTRIBUTE settings; a null key yields null without touching the
            // service.
            if (key == null) {
                return null;
            }
            UUID policyId = key.getPolicyId();
            ResourceKindKey resourceKindKey = key.getResourceKindKey();

            Map<PolicyElementType, Set<ResourceKindKey>> policyFilter = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
            Set<ResourceKindKey> rkks = Collections
                    .singleton(resourceKindKey);
            // The filter restricts the request to a single resource kind, keeping the fetched
            // policy limited to what this package needs.
            policyFilter.put(PolicyElementType.METRIC_ATTRIBUTE, rkks);

            Policy policy = PolicyAttributePackageService.this.policyCacheService
                    .getPackagePolicyElements(policyId, policyFilter);
            if (policy == null) {
                // no such policy, remove the policy id from
                // PolicyAttributePackageCache
                if (this.remove(key) != null) {
                    logger.info("Removed attribute package: " + key);
                }
                return null;
            }

            PolicyAttributePackage attributePackage = this
                    .constructAttributePackage(policy, resourceKindKey);
            if (logger.isDebugEnabled()) {
                logger.debug("Loaded attribute package: \n" + attributePackage);
            }

            return attributePackage;
        }

        /**
         * This method is called by PolicyCacheUpdateListener.policyCacheContentChanged()
         * to update the PolicyAttributePackage.
         *
         * @param policy
         * @param resourceKindKey
         * @return
         */
        boolean update(Policy policy, ResourceKindKey resourceKindKey) {
            // Called by updatePolicy with a policy already filtered to the changed kinds; returns
            // true only if a new or different package was stored.
            if (policy == null || resourceKindKey == null) {
                return false;
            }

            PolicyAttributePackage attributePackage = this
                    .constructAttributePackage(policy, resourceKindKey);
            PolicyResourceKindKey key = new PolicyResourceKindKey(
                    policy.getId(), resourceKindKey);

            PolicyAttributePackage original = (PolicyAttributePackage) this.get(
                    key, false);

            // A null package means the policy has no usable settings for this kind, so the cached
            // entry is dropped; false is returned even when an entry was removed, so a removal
            // alone does not count as an update.
            if (attributePackage == null) {
                // policy no longer applies to that resource kind
                if (original != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removed attribute package:\n" + original);
                    }

                    this.remove(key);
                }

                return false;
            }

            // Equal packages leave the cache untouched and return false, which stops updatePolicy
            // from triggering a resource reload.
            if (original != null && attributePackage.equals(original)) {
                // no change at all
                return false;
            }

            this.put(key, attributePackage);

            if (logger.isDebugEnabled()) {
                logger.debug("Updated attribute package:\n" + attributePackage);
            }

            return true;
        }

        /**
         * Using the loaded policy, contsturct the {@link PolicyAttributePackage}
         * @param policy
         * @param resourceKindKey
         * @return
         */
        private PolicyAttributePackage constructAttributePackage(Policy policy,
                ResourceKindKey resourceKindKey) {
            // Descends policy settings, then the PACKAGE_RESOURCE_KIND_KEY entry, then its
            // METRIC_ATTRIBUTE element, which must be PackageSettings, then this kind's
            // PackageElement, then its attribute entries. A missing level at any step is logged at
            // info and answered with null.
            if (policy == null || resourceKindKey == null) {
                logger.info("Failed to construct attribute pkg: null params");
                return null;
            }
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> s = policy
                    .getSettings();
            if (s == null) {
                logger.info("Failed to construct attribute pkg: policy.getSettings() returned null");
                return null;
            }

            Map<PolicyElementType, PolicyElementBase> ps = s
                    .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            if (ps == null) {
                logger.info("Failed to construct attribute pkg: settings.get(PACKAGE) returned null");
                return null;
            }

            PolicyElementBase pe = ps.get(PolicyElementType.METRIC_ATTRIBUTE);
            if (!(pe instanceof PackageSettings)) {
                logger.info("Failed to construct attribute pkg: invalid package.get(METRIC) : "
                        + (pe == null ? "null" : pe.getClass().getName()));
                return null;
            }

            PackageSettings packageSettings = (PackageSettings) pe;
            Map<ResourceKindKey, PackageElement> rkSettings = packageSettings
                    .getSettings();
            if (rkSettings == null) {
                logger.info("Failed to construct attribute pkg: packageSettings.getSettings() returned null");
                return null;
            }

            PackageElement element = rkSettings.get(resourceKindKey);
            if (element == null) {
                logger.info("Failed to construct attribute pkg: rkSettings.get(rk) returned null");
                return null;
            }

            Map<String, PackageEntry> attributes = element.getSettings();
            // No attribute entries means no package; however, a kind whose entries are all
            // disabled still gets a package with an empty attribute map.
            if (attributes == null || attributes.isEmpty()) {
                logger.info("Failed to construct attribute pkg: attributes is null/empty");
                return null;
            }

            Map<String, Boolean> attributeData = new HashMap<String, Boolean>(
                    attributes.size());
            // Only enabled entries are kept, mapping attribute id to its KPI flag; for example, A
            // enabled with KPI, B disabled, and C enabled without KPI give {A=true, C=false}. Each
            // entry is cast to MetricAttribute, so any other entry type raises ClassCastException.
            for (PackageEntry entry : attributes.values()) {
                if (!entry.isEnabled()) {
                    continue; // attribute is disabled, ignore it
                }

                MetricAttribute ma = (MetricAttribute) entry;
                attributeData.put(ma.getId(), ma.isKpiEnabled());
            }

            PolicyAttributePackage attributePkg = new PolicyAttributePackage(
                    policy.getId(), resourceKindKey, attributeData);
            if (logger.isDebugEnabled()) {
                logger.debug("attribute pkg constructed: " + attributePkg);
            }

            return attributePkg;
        }

        /**
         * Removes any and all {@link PolicyAttributePackage} objects for the
         * provided {@link UUID policy Id}.
         *
         * @param policyId
         * @return
         */
        boolean removePolicy(UUID policyId) {
            // Removes every key of the given policy across all resource kinds; the write lock
            // keeps other users of the lock out while the key-set iterator deletes entries from
            // the underlying map.
            if (policyId == null) {
                return false;
            }

            boolean updated = false;
            this.lock.writeLock().lock();
            try {
                Iterator<PolicyResourceKindKey> iter = this.cache.keySet()
                        .iterator();
                while (iter.hasNext()) {
                    PolicyResourceKindKey key = iter.next();
                    if (policyId.equals(key.getPolicyId())) {
                        // Removing through the key-set iterator deletes the mapping itself and
                        // avoids ConcurrentModificationException during the scan.
                        iter.remove();
                        updated = true;
                    }
                }
            } finally {
                this.lock.writeLock().unlock();
            }

            return updated;
        }
    }

    /**
     * SuperMetricPackageCache
     *
     * This POJO class holds all existing {@link PolicySuperMetricPackage}s.
     * When a policy is loaded, it will retrieve the policy and construct the corresponding
     * {@link PolicySuperMetricPackage}.
     *
     */
    private class SuperMetricPackageCache extends
            PolicyAttributePackageCache<UUID, PolicySuperMetricPackage> {
        /**
         * loads {@link PolicySuperMetricPackage} for the provide policy id,
         * @param policyId
         * @return
         */
        @Override
        PolicySuperMetricPackage loadValue(UUID policyId) {
            // Super metric packages are always built from the full policy, not from a
            // change-filtered one.
            if (policyId == null) {
                return null;
            }
            Policy fullPolicy = getFullPolicy(policyId);
            return constructSuperMetricPackage(fullPolicy);
        }

        /**
         * get full quality policy using provided policy id
         * @param policyId
         * @return
         */
        private Policy getFullPolicy(UUID policyId) {
            Map<PolicyElementType, Set<ResourceKindKey>> policyFilter = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
            // The request asks only for SUPER_METRIC_ATTRIBUTE elements with an empty kind set;
            // callers treat the result as holding every resource kind of the policy.
            policyFilter.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE,
                    new HashSet<ResourceKindKey>());
            Policy policy = PolicyAttributePackageService.this.policyCacheService
                    .getPackagePolicyElements(policyId, policyFilter);
            return policy;
        }

        /**
         *
         * {@link PolicyAttributePackageService#updatePolicy} calls update() on the changed resource kind keys
         *
         *
         * @param policy
         * @param changedResKindKey
         *            set of resource kind key that has changed
         *
         * @return true if the super metric package changed
         */
        boolean update(Policy policy, Set<ResourceKindKey> changedResKindKey) {
            // The policy must be non-null, which updatePolicy guarantees through its own null
            // check; an empty change set means nothing to do.
            if (changedResKindKey == null || changedResKindKey.isEmpty()) {
                return false;
            }
            UUID policyId = policy.getId();
            PolicySuperMetricPackage policySMPackage = (PolicySuperMetricPackage) this
                    .get(policyId, false);
            boolean update = false;

            // With no package yet held, a full one is built from the full policy, and the filtered
            // policy passed in is not used.
            if (policySMPackage == null) {
                // first time update
                policySMPackage = (PolicySuperMetricPackage) this.get(policyId,
                        true);
                if (policySMPackage != null) {
                    update = true;
                }
            } else {
                // For an existing package, the super metrics of the change-filtered policy decide
                // between a full and a partial update; a result that cannot be processed leaves
                // the package unchanged.
                Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap = processPolicySuperMetrics(policy);
                if (rkSMInfoMap == null) {
                    logger.warn("unable to process policy: "
                            + policy.getId());
                    return false;
                }

                /**
                 * When is full update needed:
                 *
                 * When a supermetric that exists before is added back, or
                 * a super metric that didn't exist before is added
                 *
                 * When is partial update needed:
                 *
                 * super metric is changed to enabled/disabled super metric
                 * content changed other than formula changed resource kinds
                 * added/removed
                 *
                 */
                Map<UUID, Integer> allEnabledMap = PolicySuperMetricPackage
                        .calculateAllEnabledMap(rkSMInfoMap);

                // The decision and the in-place update run while holding the package's monitor; a
                // differing enabled map forces a rebuild from the full policy.
                synchronized (policySMPackage) {
                    if (allEnabledMap != null && !policySMPackage.isSameAllEnabledMap(allEnabledMap)) {
                        // need to full update, rebuild using full policy
                        update = this.fullUpdate(policySMPackage, policy.getId());
                    } else {
                        update = partialUpdate(policySMPackage,
                                changedResKindKey, rkSMInfoMap);
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Updated supermetric package:\n" + policySMPackage);
            }

            return update;
        }

        /**
         * Returns null when the policy has no super metric settings or they produce no resource
         * kinds, so no empty package is ever cached.
         */
        private PolicySuperMetricPackage constructSuperMetricPackage(
                Policy policy) {
            Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap = processPolicySuperMetrics(policy);
            if (rkSMInfoMap == null || rkSMInfoMap.isEmpty()) {
                return null;
            }

            return new PolicySuperMetricPackage(policy.getId(), rkSMInfoMap);
        }

        /**
         * Fetches the full policy again, builds a fresh package and copies it into the existing
         * object, so the cached instance keeps its identity; a missing or unprocessable policy
         * leaves it as is and returns false.
         */
        private boolean fullUpdate(PolicySuperMetricPackage policySMPackage, UUID policyId) {
            Policy policy = this.getFullPolicy(policyId);
            if (policy == null) {
                return false;
            }
            Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap = processPolicySuperMetrics(policy);
            if (rkSMInfoMap == null) {
                logger.warn("unable to process policy: " + policy.getId());
                return false;
            }

            PolicySuperMetricPackage newPolicySMPackage = new PolicySuperMetricPackage(policy
                    .getId(), rkSMInfoMap);

            return policySMPackage.update(newPolicySMPackage);
        }

        /**
         * Kinds that were reported as changed but no longer appear in the new map are treated as
         * removed; for example, changed {A, B} with new map {A} gives removed {B}. The result is
         * true if either the partial update or the removal changed the package.
         */
        private boolean partialUpdate(PolicySuperMetricPackage policySMPackage,
                Set<ResourceKindKey> changedResKindKey, Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap) {
            // extract resource kinds that removed from the policy
            Set<ResourceKindKey> rkKeySet = new HashSet<ResourceKindKey>(rkSMInfoMap.keySet());
            Set<ResourceKindKey> removedRKSet = new HashSet<ResourceKindKey>(changedResKindKey);
            removedRKSet.removeAll(rkKeySet);

            boolean update = policySMPackage.partialUpdate(rkSMInfoMap);
            if (!removedRKSet.isEmpty()) {
                update |= policySMPackage.removeRresourceKinds(removedRKSet);
            }
            return update;
        }

        /**
         * process policy for supermetric, and extracts all the super metrics
         * for each resource kind
         *
         * @param policy
         * @return
         */
        private Map<ResourceKindKey, Set<SMInfo>> processPolicySuperMetrics(
                Policy policy) {
            // Descends the settings the same way as constructAttributePackage but for
            // SUPER_METRIC_ATTRIBUTE, and returns null when any level is missing or there are no
            // per-kind settings. Disabled super metrics stay in the result marked disabled; only
            // enabled ids are collected for formula versioning. Each entry id is parsed with
            // UUID.fromString, so an id that is not a UUID throws IllegalArgumentException and
            // aborts processing.
            if (policy == null) {
                return null;
            }

            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> s = policy
                    .getSettings();
            if (s == null) {
                return null;
            }

            Map<PolicyElementType, PolicyElementBase> ps = s
                    .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            if (ps == null) {
                return null;
            }

            PolicyElementBase pe = ps
                    .get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);
            if (!(pe instanceof PackageSettings)) {
                return null;
            }

            PackageSettings packageSettings = (PackageSettings) pe;
            Map<ResourceKindKey, PackageElement> rkSettings = packageSettings
                    .getSettings();
            if (rkSettings == null || rkSettings.isEmpty()) {
                logger.info("Failed to construct super metric pkg: packageSettings.getSettings() returned null");
                return null;
            }

            Set<UUID> allSMIds = new HashSet<UUID>();
            Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap = new HashMap<ResourceKindKey, Set<SMInfo>>();

            for (Entry<ResourceKindKey, PackageElement> rkEntry : rkSettings
                    .entrySet()) {
                ResourceKindKey resourceKindKey = rkEntry.getKey();
                PackageElement element = rkEntry.getValue();
                // Kinds with a null element or null entries are skipped, so the result can be an
                // empty map even when per-kind settings exist.
                if (element == null) {
                    logger.info("No package element for policy: "
                            + policy.getId() + ", resource kind: "
                            + resourceKindKey);
                    continue;
                }
                Map<String, PackageEntry> superMetricEntries = element
                        .getSettings();
                if (superMetricEntries == null) {
                    logger.info("Empty list of super metrics for policy: "
                            + policy.getId() + ", resource kind: "
                            + resourceKindKey);
                    continue;
                }

                // Map keys are unique, so the get-or-create always creates a new set here.
                Set<SMInfo> smInfoSet = rkSMInfoMap.get(resourceKindKey);
                if (smInfoSet == null) {
                    smInfoSet = new HashSet<SMInfo>();
                    rkSMInfoMap.put(resourceKindKey, smInfoSet);
                }

                for (PackageEntry entry : superMetricEntries.values()) {
                    UUID entryId = UUID.fromString(entry.getId());
                    if (!entry.isEnabled()) {
                        smInfoSet.add(new SMInfo(entryId, false));
                        if (logger.isDebugEnabled()) {
                            logger.debug("super metric is disabled: "
                                    + entry.getId() + ", policy: "
                                    + policy.getId() + ", resource kind: "
                                    + resourceKindKey);
                        }
                    } else {
                        smInfoSet.add(new SMInfo(entryId, true));
                        allSMIds.add(entryId);
                        if (logger.isDebugEnabled()) {
                            logger.debug("adding super metric: "
                                    + entry.getId() + ", policy: "
                                    + policy.getId() + ", resource kind: "
                                    + resourceKindKey);
                        }
                    }
                }
            }

            // Formula versions are fetched only when at least one super metric is enabled.
            if (!allSMIds.isEmpty()) {
                initializeSMFormulaVersion(allSMIds, rkSMInfoMap);
            }

            return rkSMInfoMap;
        }
    }

    /**
     * Initialize formula version for each super metric
     *
     * @param allSMIds
     *            - all supper metric ids of the policy
     * @param rkSMInfoMap
     *            - the extracted super metrics from a policy
     */
    private void initializeSMFormulaVersion(Set<UUID> allSMIds,
            Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap) {
        // Loads the enabled super metrics through the user data service and numbers each formula
        // with smFormulaCache. Enabled entries whose super metric was not found are removed from
        // their sets, and the rest get their version; disabled entries are left unversioned. For
        // example, ids {X, Y} with only X found and its formula numbered 3 set X to 3 and drop Y.
        // The sets in rkSMInfoMap are changed in place.
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics
                .getDataServiceContainer();
        List<SuperMetric> superMetricsResult = dataServiceContainer
                .getUserDataService().getSuperMetrics(allSMIds);
        if (superMetricsResult.isEmpty()) {
            // An empty result is only logged; processing continues and every enabled entry is then
            // removed.
            logger.warn("failed to find any super metrics by Id: " + allSMIds);
        }
        Map<UUID, Integer> versionMap = new HashMap<UUID, Integer>();
        for (SuperMetric sm : superMetricsResult) {
            // smFormulaCache throws a RuntimeException for a null formula, which propagates out
            // through processPolicySuperMetrics.
            Integer version = this.smFormulaCache.getVersion(sm
                    .getFormula());
            versionMap.put(sm.getUuid(), version);
        }

        for (Set<SMInfo> smInfoSet : rkSMInfoMap.values()) {
            Iterator<SMInfo> iterator = smInfoSet.iterator();
            while (iterator.hasNext()) {
                SMInfo smInfo = iterator.next();
                if (smInfo.isEnabled()) {
                    Integer version = versionMap.get(smInfo.getSMId());
                    if (version == null) {
                        iterator.remove();
                    } else {
                        smInfo.setVersion(version);
                    }
                }
            }
        }
    }

    /**
     * {@link PolicyCacheListener} implements interface {@link
     * IPolicyCacheUpdateListener}. It monitors the {@link IPolicyService} for
     * METRIC_ATTRIBUTE and SUPER_METRIC_ATTRIBUTE changes of all resource kinds,
     * and for effective resource policy changes. The method
     * {@link #policyCacheContentChanged} hands over the update task to
     * {@link PolicyAttributePackageUpdater} for an asynchronic processing.
     *
     */
    class PolicyCacheListener implements IPolicyCacheUpdateListener {
        /**
         * Each listener owns its own updater and therefore its own single-thread executor.
         */
        private final PolicyAttributePackageUpdater updater = new PolicyAttributePackageUpdater();
        /**
         * The same mutable map is handed out by getPolicyContentFilter on every call.
         */
        private final Map<PolicyElementType, Set<ResourceKindKey>> policyFilter = new HashMap<PolicyElementType, Set<ResourceKindKey>>(
                2);

        /** Construct policy filter for METRIC_ATTRIBUTE and SUPER_METRIC_ATTRIBUTE */
        PolicyCacheListener() {
            // Both element types are mapped to the shared empty kind set.
            this.policyFilter.put(PolicyElementType.METRIC_ATTRIBUTE,
                    PolicyAttributePackageService.ALL_RESOURCE_KINDS);
            this.policyFilter.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE,
                    PolicyAttributePackageService.ALL_RESOURCE_KINDS);
        }

        /** Callback when the policy content changed */
        @Override
        public void policyCacheContentChanged(
                Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update,
                UUID updateId) {
            // submit the inforamtion to updater to proces
            this.updater.policyChange(update);
        }

        /** Return the policy filter used for callback */
        @Override
        public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter() {
            return this.policyFilter;
        }

        /** not in use */
        @Override
        public void effectiveGroupPolicyChanged(boolean yes) {
            // not in use
        }

        /** not in use */
        @Override
        public boolean monitorEffectiveGroupPolicy() {
            // Reports group policy changes as not monitored; the matching callback does nothing.
            return false;
        }

        /** Callback when effective resource policy changed */
        @Override
        public void effectiveResourcePolicyChanged(Set<Integer> changes,
                UUID updateId) {
            // Integer resource ids are queued so adapters and resource caches are refreshed after
            // reassignments.
            this.updater.resourceChange(changes);
        }

        /** Returns the callback is monitored */
        @Override
        public boolean monitorEffectiveResourcePolicyChange() {
            return true;
        }

        /** Return the name of the policy attribute package service */
        @Override
        public String getName() {
            return "PolicyAttributePackageService";
        }
    }

    /**
     * {@link PolicyAttributePackageUpdater} is called on callbask on policy
     * changes The policy changes can happen for many reasons. New policy can be
     * createad, existing policy can be edited or deleted.
     * Multiple requests will be queued in the executor service to process
     * sequentially. {@link PolicyChangeTask} is submitted to the executor
     * service and process the policy change asynchronously. {@link
     * ResourceChangeTask} is submitted to the executor
     */
    private class PolicyAttributePackageUpdater {
        /**
         * A single thread runs tasks one at a time in submission order, so policy changes and
         * resource changes from this listener are never processed concurrently with each other.
         */
        private ScheduledExecutorService executor = Executors
                .newSingleThreadScheduledExecutor(new ExecutorThreadFactory());

        /**
         * called on execititin policy changes
         *
         * @param policyChanges
         */
        void policyChange(
                Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyChanges) {
            if (policyChanges == null || policyChanges.isEmpty()) {
                // Null or empty change maps are dropped without queuing a task.
                return;
            }
            try {
                this.executor.submit(new PolicyChangeTask(policyChanges));
            } catch (Exception e) {
                // A submission failure, such as a rejected task, is logged and that change is not
                // processed.
                logger.error("Failed to submit a policy change", e);
            }
        }

        /** called when existing resource is changed */
        void resourceChange(Collection<Integer> resourceIds) {
            if (resourceIds == null || resourceIds.isEmpty()) {
                return;
            }
            try {
                this.executor.submit(new ResourceChangeTask(resourceIds));
            } catch (Exception e) {
                logger.error(
                        "Failed to submit a resource assingment change", e);
            }
        }

        private class PolicyChangeTask implements Runnable {
            /**
             * The change map is stored as given.
             */
            final Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyChanges;

            PolicyChangeTask(
                    Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyChanges) {
                this.policyChanges = policyChanges;
            }

            /** processes the queued policy changes */
            @Override
            public void run() {
                try {
                    // Each policy is handled in its own try block, so a failure for one policy is
                    // logged and the remaining policies are still processed; the outer catch
                    // covers failures of the iteration itself.
                    for (Entry<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyChange : this.policyChanges
                            .entrySet()) {
                        UUID policyId = null;
                        try {
                            if (policyChange == null) {
                                continue;
                            }
                            policyId = policyChange.getKey();
                            this.handlePolicyChange(policyId, policyChange
                                    .getValue());
                        } catch (Exception e) {
                            logger.error("Failed to handle changes to policy: "
                                    + policyId, e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to handle policy changes: "
                            + this.policyChanges.keySet(), e);
                }
            }

            private void handlePolicyChange(UUID policyId,
                    Map<PolicyElementType, Set<ResourceKindKey>> changes) {
                // Resources are reloaded only if updatePolicy reports a changed package and some
                // matching resources are found.
                boolean updated = PolicyAttributePackageService.this
                        .updatePolicy(policyId, changes);

                if (!updated) {
                    return;
                }

                if (changes == null) {
                    return;
                }

                // The change sets of all element types are merged into one set of affected
                // resource kinds.
                Collection<Integer> resourceIds = getAffectedResources(
                        policyId, changes.values());
                if (resourceIds.isEmpty()) {
                    return;
                }

                PolicyAttributePackageService.this.updateLocalResources(resourceIds);
            }

            /** Get the affected resources when the policy change */
            private Collection<Integer> getAffectedResources(UUID policyId,
                    Collection<Set<ResourceKindKey>> resourceKinds) {
                // Starts from every resource the effective policy manager associates with the
                // policy, then narrows them by kind.
                Set<UUID> resourceUUIDs = PolicyAttributePackageService.this.effectivePolicyManager
                        .getPolicyAssociatedResources(policyId);
                if (resourceUUIDs == null || resourceUUIDs.isEmpty()) {
                    return Collections.emptyList();
                }

                Set<ResourceKindKey> resourceKindKeys = new HashSet<ResourceKindKey>();
                for (Set<ResourceKindKey> rkSet : resourceKinds) {
                    if (rkSet == null) {
                        continue;
                    }

                    resourceKindKeys.addAll(rkSet);
                }

                if (resourceKindKeys.isEmpty()) {
                    return Collections.emptyList();
                }

                Set<Integer> resourceIds = new HashSet<Integer>(resourceUUIDs
                        .size());
                for (UUID uuid : resourceUUIDs) {
                    ResourceKey resourceKey = PolicyAttributePackageService.this.resourceDataCachingService
                            .getResourceKeyByUUID(uuid);
                    // Because && binds tighter than ||, a resource is skipped when its key is
                    // unknown, or when the set contains neither ALL_RESOURCE_KIND_KEY nor the
                    // resource's own kind; a set containing ALL_RESOURCE_KIND_KEY keeps every
                    // known resource.
                    if (resourceKey == null
                            || !resourceKindKeys
                            .contains(VMConstants.ALL_RESOURCE_KIND_KEY)
                            && !resourceKindKeys
                            .contains(new ResourceKindKey(
                                    resourceKey
                                    .getAdapterKind(),
                                    resourceKey
                                    .getResourceKind()))) {
                        continue;
                    }
                    // The local resource caches are keyed by the internal integer id, so each UUID
                    // is converted, and resources without an id are skipped.
                    XDBDocumentID xid = PolicyAttributePackageService.this.resourceDataCachingService
                            .getIdByUUID(uuid);
                    if (xid == null) {
                        continue;
                    }

                    resourceIds.add(xid.getInternalId());
                }

                return resourceIds;
            }
        }

        private class ResourceChangeTask implements Runnable {
            final Collection<Integer> resourceIds;

            ResourceChangeTask(Collection<Integer> resourceIds) {
                this.resourceIds = resourceIds;
            }

            @Override
            public void run() {
                // Resource reassignments skip package rebuilding and only refresh adapters and
                // resource caches; failures are logged.
                try {
                    PolicyAttributePackageService.this
                    .updateLocalResources(this.resourceIds);
                } catch (Exception e) {
                    logger.error("Failed to handle resource change: "
                            + this.resourceIds, e);
                }
            }
        }
    }

    /**
     * Names executor threads with a suffix counting up from 0; the counter is not synchronized and
     * is only touched from the executor's thread creation.
     */
    private class ExecutorThreadFactory implements ThreadFactory {
        static private final String THREAD_NAME_PREFIX = "PolicyAttributePackageUpdater thread-";
        private int count = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, THREAD_NAME_PREFIX + this.count++);
        }
    }

    /**
     * Filters the ids to resources held locally, notifies the adapter about them, then reloads
     * their resource caches so analytics picks up the new packages.
     */
    private void updateLocalResources(Collection<Integer> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }

        Set<Integer> localResources = this.filterLocalResources(resourceIds);
        if (localResources.isEmpty()) {
            return;
        }

        // notify the adapter of the updated resources
        ControllerMain.controller.updateResourcesOnAdapter(localResources);

        // load the local resource cache, since the policy is changed
        AnalyticsEngine.loadResourceCaches(localResources, true);
    }

    /**
     * Keeps only ids present in the local primary resource cache region, preserving nothing about
     * input order; a missing region gives an empty set, which makes updateLocalResources return
     * without doing anything.
     */
    private Set<Integer> filterLocalResources(Collection<Integer> resourceIds) {
        Region<Integer, ResourceCache> cache = AnalyticsMain.analytics
                .getGemfireCommunicator().getLocalPrimaryResourceCaches();
        if (cache == null) {
            return Collections.emptySet();
        }

        Set<Integer> localResources = new HashSet<Integer>(cache.size());
        for (Integer resourceId : resourceIds) {
            if (cache.containsKey(resourceId)) {
                localResources.add(resourceId);
            }
        }

        return localResources;
    }


    /**
     * Helper method for debugging purposes only.
     * Logs why no attribute package could be found for the given key.
     * @param key
     */
    private void checkIfPolicyExists(PolicyResourceKindKey key) {
        // Diagnostic only: repeats the attribute package lookup step by step, logging where it
        // fails, without reading or writing attributePackageCache. It does nothing unless info
        // logging is enabled, and any exception is logged and swallowed so a lookup caller never
        // sees it.
        try {

            // repeats the lookup done in AttributePackageCache.loadValue
            // and logs each step

            if (!logger.isInfoEnabled()) {
                return;
            }
            logger.info("Checking for missing policy: " + key);
            if (key == null) {
                logger.info("No Policy Found: PolicyResourceKindKey is null");
                return;
            }
            UUID policyId = key.getPolicyId();
            if (policyId == null) {
                logger.info("No Policy Found: Policy Id is null");
                return;
            }

            ResourceKindKey resourceKindKey = key.getResourceKindKey();

            if (resourceKindKey == null) {
                logger.info("No Policy Found: ResourceKindKey is null");
                return;
            }

            Map<PolicyElementType, Set<ResourceKindKey>> policyFilter = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
            Set<ResourceKindKey> rkks = Collections
                    .singleton(resourceKindKey);
            policyFilter.put(PolicyElementType.METRIC_ATTRIBUTE, rkks);

            Policy policy = PolicyAttributePackageService.this.policyCacheService
                    .getPackagePolicyElements(policyId, policyFilter);
            if (policy == null) {
                logger.info("No Policy Found: PolicyService.getPackagePolicyElements() returned null");
                return;
            }

            logger.info("Policy Cache Service returned policy details: " + policy);
            // Calls constructAttributePackage directly, so a successful result here is not stored
            // in the cache.
            PolicyAttributePackage attributePackage = this.attributePackageCache
                    .constructAttributePackage(policy, resourceKindKey);

            if (attributePackage == null) {
                logger.info("No Policy Found: policy found, but failed to create attribute package");
                return;
            }

            logger.info("Policy exists and attribute pkg can be created");

        } catch (Exception e) {
            logger.info(
                    "Caught exception while checking if policy exists: " + key, e);
        }
    }


    /**
     * Assigns a number to each distinct formula string, starting at 1; equal text always gets the
     * same number across super metrics and policies, for example "a+b" gives 1, "c" gives 2, and
     * "a+b" again gives 1. Entries are never removed.
     */
    private class SMFormulaCache {
        private Map<String, Integer> fomularVersionMap = new HashMap<String, Integer>();
        int nextVersion = 1;

        Integer getVersion(String formula) {
            // A null formula is rejected with a RuntimeException rather than being numbered.
            if (formula == null) {
                throw new RuntimeException(
                        "null formula for SMFormulaCache");
            }
            Integer version = null;
            // The lookup, increment and insert run in one block synchronized on the map, so two
            // threads cannot give one formula two numbers.
            synchronized (this.fomularVersionMap) {
                version = this.fomularVersionMap.get(formula);
                if (version == null) {
                    version = this.nextVersion++;
                    // After Integer.MAX_VALUE the increment overflows to a negative value, and the
                    // counter restarts at 1, so numbers handed out afterwards can equal earlier
                    // ones.
                    if (this.nextVersion <= 0) {
                        this.nextVersion = 1;
                    }
                    this.fomularVersionMap.put(formula, version);
                }
            }
            return version;
        }
    }
}
