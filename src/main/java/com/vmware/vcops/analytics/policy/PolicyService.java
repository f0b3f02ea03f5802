/*
 * Answers read queries about policies from an in-memory cache reached through the policy
 * retriever, returning copied policies, selected policy elements, counts and reference lookups.
 * Most editing-aware reads first ask PolicySettingsUtil.mergeUnCommittedSettings to overlay a
 * caller's uncommitted changes on the cached policy, and several first poll the retriever until it
 * reports the policy updated to a requested version. Package settings (problems, symptoms, metric
 * and super metric attributes, custom profiles) sit under the package resource kind key and are
 * searched by id, metric key, badge or severity. Constructing the service schedules a daily
 * distributed task that prunes persisted policies' package entries missing from the default
 * package policy and writes the changed ones back in one batch.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.PackageEntryCountType;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementDetail;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomMetricTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.distributedtask.DistributedTimer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Implements IPolicyService. The only mutable state of its own is the lazily found base policy id;
 * the symptom, alert definition and recommendation caches come from their getInstance methods, and
 * the policy data itself is reached through the retriever.
 */
public class PolicyService implements IPolicyService {
    
    private static final Logger logger = Logger.getLogger(PolicyService.class);
    
    /**
     * Namespace under which policies are stored in global persistence; used for the version
     * lookup, for the prefix query "Policy." in the cleanup, and for the batch write-back.
     */
    private static final String POLICY_NAME_SPACE = "Policy";
    private static final String POLICY_CLEANUP_TASK_NAME = "policyCleanupTask";
    
    /**
     * Polling interval and limit for waitForCacheUpdate: 2400 retries of 500 ms give at most
     * 1,200,000 ms, that is 20 minutes, before a read gives up.
     */
    private static final int cacheReadyWaitTimeMillis = 500;
    private static final int cacheReadyRetryMax = 2400;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     * It is used both as the first delay and as the period, so the first cleanup runs a day after
     * launch.
     */
    private static final long cleanupTaskPeriod = 24 * 60 * 60 * 1000;
    
    /**
     * Limits for waitForPolicyCacheInitialized: the loop runs while the count is at most 180, so
     * up to 181 checks, each followed by a 5000 ms sleep, about 905 seconds in total before giving
     * up.
     */
    private static final int MAX_NUMBER_RETRY_POLICY_CACHE_INIT = 180;
    private static final int WAIT_TIME_RETRY_POLICY_CACHE_INIT = 5000;
    
    /**
     * Severities a badge's symptom map may hold in getBadgeSymptoms; symptoms of any other
     * severity, or of unknown (null) severity, are dropped there.
     */
    private static final Set<EventConstants.AlertCriticalityEnum> badgeSymptomSeveritySet =
            new HashSet<>(
                    Arrays.asList(
                    EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL,
                    EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE,
                    EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING));
    
    /**
     * Three, the size of the set above; getBadgeSymptoms stops scanning a badge's symptoms once it
     * has one symptom per severity.
     */
    private static final int badgeSymptomCount = badgeSymptomSeveritySet.size();
    
    private final IGlobalPersistence globalPersistence;
    private final IUserDataService userDataService;
    private final IPolicyCacheUpdateNotifier policyCacheUpdateNotifier;
    private final SymptomDefinitionCache symptomDefinitionCache;
    private final AlertDefinitionCache alertDefinitionCache;
    private final RecommendationCache recommendationCache;
    private final IPolicyRetriever policyRetriever;
    private final PolicySettingsUtil policySettingsUtil;
    
    /**
     * Filled by getBasePolicyId after the first successful lookup; stays null until the retriever
     * returns a base policy.
     */
    private UUID basePolicyId = null;
    
    /**
     * Takes the persistence, user data and notifier services from the caller, but the three
     * definition caches from their getInstance methods. The settings helper is built on the same
     * retriever, so merged views and direct reads see one cache. Scheduling the cleanup task here
     * dereferences AnalyticsMain.analytics, so the analytics main object and its task executor
     * must exist before this constructor runs.
     */
    public PolicyService(IGlobalPersistence globalPersistence,
            IUserDataService userDataService,
            IPolicyCacheUpdateNotifier policyCacheUpdateNotifier,
            PolicyRetriever policyRetriever) {
        this.globalPersistence = globalPersistence;
        this.userDataService = userDataService;
        this.policyCacheUpdateNotifier = policyCacheUpdateNotifier;
        this.symptomDefinitionCache = SymptomDefinitionCache.getInstance();
        this.alertDefinitionCache = AlertDefinitionCache.getInstance();
        this.recommendationCache = RecommendationCache.getInstance();
        this.policyRetriever = policyRetriever;
        this.policySettingsUtil = new PolicySettingsUtil(this.policyRetriever);
        
        // launch cleanup task
        launchPolicyCleanupTask();
    }
    
    /**
     * Three steps in a fixed order: the persisted version proves the policy exists, the cache is
     * awaited until it reports that version, and only then is the cached policy read. A missing
     * record, a cache that does not catch up within the wait, or a cache miss all give null. The
     * cached object is passed through CopyUtil.deepCopy rather than returned directly.
     */
    @Override
    public Policy getPolicyById(UUID policyId) {
        logger.debug("Get policy: " + policyId);
        
        // get from db to make sure the policy being queried exists in DB
        Long version = globalPersistence.getVersion(POLICY_NAME_SPACE, Policy.constructUniqueKey(policyId));
        // A null version means global persistence has no record under the key built by
        // Policy.constructUniqueKey, so no cache wait is attempted.
        if (version == null) {
            logger.info("Policy doesn't exist, id=" + policyId);
            return null;
        }
        
        // Wait till cache is up to date
        if (!waitForCacheUpdate(policyId, version)) {
            // A timed-out or interrupted wait gives null, the same result as a missing policy.
            return null;
        }
        
        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        
        // make a deep copy of the policy
        if (policy != null) {
            return CopyUtil.deepCopy(policy);
        }
        
        return null;
    }
    
    /**
     * Polls policyRetriever.isPolicyUpdated every 500 ms. The count is compared before it is
     * incremented, so the method sleeps 2400 times and checks 2401 times before returning false. A
     * check that succeeds at any point returns true at once, and a cache that is already up to
     * date returns true without sleeping.
     */
    @Override
    public boolean waitForCacheUpdate(UUID policyId, long version) {
        // Wait till cache is up to date
        logger.debug("Check policy version: " + policyId);
        int cacheReadyRetryCount = 0;
        while (!policyRetriever.isPolicyUpdated(policyId, version)) {
            if (cacheReadyRetryCount == cacheReadyRetryMax) {
                logger.info("Max retry reached while waiting for cache ready");
                return false;
            }
            
            cacheReadyRetryCount++;
            // Logs progress only every 30th retry, that is every 15 seconds of waiting, so a full
            // 20 minute wait writes 80 lines rather than 2400.
            if (cacheReadyRetryCount % 30 == 0) {
                logger.info("Wait for cache ready, retry count: " + cacheReadyRetryCount);
            }
            
            try {
                Thread.sleep(cacheReadyWaitTimeMillis);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, so callers cannot tell it apart from a
                // timeout.
                logger.info("Get interrupted exception", e);
                return false;
            } // end of try-catch block
        } // end of while loop
        
        return true;
    }
    
    @Override
    public boolean isValidPolicyId(UUID policyId) {
        return policyRetriever.isValidPolicyId(policyId);
    }
    
    /**
     * Same as the four-argument overload with no uncommitted changes.
     */
    @Override
    public Policy getPolicyElements(UUID policyId
                , ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes) {
        return getPolicyElementsInt(policyId, resourceKindKey, policyElementTypes, null);
    }
    
    @Override
    public Policy getPolicyElements(UUID policyId
            , ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes
            , Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
        return getPolicyElementsInt(policyId, resourceKindKey, policyElementTypes, unCommittedLocalChange);
    }
    
    /**
     * Builds a trimmed policy for one resource kind: the merged view (cache plus uncommitted
     * changes) supplies the elements, and the result carries only id, name, version and a
     * single-entry settings map for resourceKindKey. Requested types that are missing are left
     * out, so the inner map may hold fewer entries than requested, or none for an empty request. A
     * null from the merge means the policy was not found and is passed on.
     */
    private Policy getPolicyElementsInt(UUID policyId
            , ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes
            , Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
        logger.debug("Get getPolicyElements, id=" + policyId+ ", resourceKindKey=" + resourceKindKey + 
                ", policyElementTypes=" + policyElementTypes);

        // merge uncommitted settings
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false,
                unCommittedLocalChange, true, true, true, false);
        
        if (policy == null) {
            return null;
        }
        
        // Merge Badge symptom settings to package settings
        if (resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY)) {
            // Only for the package resource kind: badge symptoms from the uncommitted changes are
            // folded into the merged symptom settings, so they show up in the copied SYMPTOM
            // element. mergeBadgePackageSettings returns at once when there are no uncommitted
            // package changes.
            mergeBadgePackageSettings(policy.getSettings(), unCommittedLocalChange);
        }
        
        // copy needed policy elements
        Policy resPolicy = new Policy("");
        // A fresh Policy with an empty name is filled field by field, so the caller gets no
        // element of any other resource kind.
        resPolicy.setId(policyId);
        resPolicy.setName(policy.getName());
        resPolicy.setVersion(policy.getVersion());
        
        // prepare the policy element map
        Map<PolicyElementType, PolicyElementBase> policyElementMap = new HashMap<>();
        resPolicy.getSettings().put(resourceKindKey, policyElementMap);
        
        for (PolicyElementType policyElementType : policyElementTypes) {
            // get policy element, skip if it doesn't exist in the cache
            PolicyElementBase policyElementBase = 
                    PolicySettingsUtil.getPolicyElementFromSettings(policy.getSettings(), resourceKindKey, policyElementType);
            // Each element found is passed through CopyUtil.deepCopy before it goes into the
            // result.
            if (policyElementBase != null) {
                policyElementMap.put(policyElementType, CopyUtil.deepCopy(policyElementBase));
            }
        }
        
        return resPolicy;
    }
    
    @Override
    public Policy getPolicyElementsNoLock(UUID policyId
                , ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes) {
        return getPolicyElementsNoLock(policyId, resourceKindKey, policyElementTypes, true);
    }
    
    /**
     * Reads straight from the cache: unlike getPolicyElements it neither waits for a version nor
     * merges uncommitted changes. With copyPolicy false the result holds the cached element
     * objects themselves, so a caller that changes them changes the cache; the three-argument
     * overload passes true.
     */
    @Override
    public Policy getPolicyElementsNoLock(UUID policyId
                , ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes,
                boolean copyPolicy) {
        logger.debug("Get getPolicyElementsNoLock, id=" + policyId+ ", resourceKindKey=" + resourceKindKey + 
                ", policyElementTypes=" + policyElementTypes);

        // get from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        
        if (policy == null) {
            return null;
        }
        
        // copy needed policy elements
        Policy resPolicy = new Policy("");
        resPolicy.setId(policyId);
        resPolicy.setName(policy.getName());
        resPolicy.setVersion(policy.getVersion());
        
        // prepare the policy element map
        Map<PolicyElementType, PolicyElementBase> policyElementMap = new HashMap<>();
        resPolicy.getSettings().put(resourceKindKey, policyElementMap);
        
        for (PolicyElementType policyElementType : policyElementTypes) {
            // get policy element, skip if it doesn't exist in the cache
            PolicyElementBase policyElementBase = 
                    PolicySettingsUtil.getPolicyElementFromSettings(policy.getSettings(), resourceKindKey, policyElementType);
            if (policyElementBase != null) {
                if (copyPolicy) {
                    policyElementMap.put(policyElementType, CopyUtil.deepCopy(policyElementBase));
                } else {
                    policyElementMap.put(policyElementType, policyElementBase);
                }
            }
        }
        
        return resPolicy;
    }
    
    /**
     * For each requested resource kind, lists the requested element types whose cached element
     * reports hasEnabledResourceContainers. A kind for which none of the requested types exists
     * maps to null, while one whose types exist but have no enabled containers maps to an empty
     * set. Example: types {A, B}, with A present and enabled and B absent, gives {A}; with both
     * absent the kind maps to null. A missing policy returns null for the whole call.
     */
    @Override
    public Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementsWithEnabledContainers(UUID policyId
            , Set<ResourceKindKey> resourceKindKeys, Set<PolicyElementType> policyElementTypes) {
        logger.debug("Get getPolicyElementsNoLock, id=" + policyId+ ", resourceKindKeys=" + resourceKindKeys + 
                ", policyElementTypes=" + policyElementTypes);

        // get from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        
        if (policy == null) {
            return null;
        }
        
        // prepare the result
        Map<ResourceKindKey, Set<PolicyElementType>> result = new HashMap<>();
        
        for (ResourceKindKey resourceKindKey : resourceKindKeys) {
            Set<PolicyElementType> resultPolicyElementTypes = null;
            for (PolicyElementType policyElementType : policyElementTypes) {
                // get policy element, skip if it doesn't exist in the cache
                PolicyElementBase policyElementBase = 
                        PolicySettingsUtil.getPolicyElementFromSettings(policy.getSettings(), resourceKindKey, policyElementType);
                if (policyElementBase != null) {
                    // The set is created only when the first element is found, which is what
                    // separates the null and empty-set outcomes.
                    if (resultPolicyElementTypes == null) {
                        resultPolicyElementTypes = new HashSet<>();
                    }
                    boolean enabled = policyElementBase.hasEnabledResourceContainers();
                    if (enabled) {
                        resultPolicyElementTypes.add(policyElementType);
                    }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("%s policy details for resource kind key %s not found for policy = %s", 
                                    policyElementType, resourceKindKey, policyId));
                        }
                }
            }
            // Every requested kind gets an entry, even when its value is null.
            result.put(resourceKindKey, resultPolicyElementTypes);
        }
               
        return result;
    }
    
    /**
     * Collects the requested element types across every resource kind of the cached policy, the
     * package kind included, without waiting or merging. The result keeps the id and version but
     * not the name. Types outside policyElementTypes are skipped, so a resource kind with no
     * matching type never reaches addPolicyElementToSettings.
     */
    @Override
    public Policy getPolicyElements(UUID policyId
            , Set<PolicyElementType> policyElementTypes) {
        logger.debug("Get getPolicyElements, id=" + policyId+ ", policyElementTypes=" + policyElementTypes);

        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        
        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            return null;
        }
        
        // copy needed policy elements
        Policy resPolicy = new Policy("");
        resPolicy.setId(policyId);
        resPolicy.setVersion(policy.getVersion());
        
        for (Map.Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> resourceKindMapEntry : policy.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = resourceKindMapEntry.getKey();
            
            Map<PolicyElementType, PolicyElementBase> policyElementMap = resourceKindMapEntry.getValue();
            for (Map.Entry<PolicyElementType, PolicyElementBase> policyElementMapEntry : policyElementMap.entrySet()) {
                PolicyElementType policyElementType = policyElementMapEntry.getKey();
                if (policyElementTypes.contains(policyElementType)) {
                    PolicySettingsUtil.addPolicyElementToSettings(resPolicy.getSettings(), 
                            resourceKindKey, policyElementType, CopyUtil.deepCopy(policyElementMapEntry.getValue()));
                }
            } // end of policyElementMap loop
        } // end of resourceKindMap loop
        
        return resPolicy;
    }

    /**
     * Returns only package settings, selected per element type by the request map: a null set of
     * kinds skips the type with a warning, an empty set copies the whole cached PackageSettings
     * for the type, and a non-empty set copies just the package elements of those kinds. Types
     * that would end up empty are omitted, so the package map can be empty. Reads the cache
     * directly, with no wait and no merge.
     */
    @Override
    public Policy getPackagePolicyElements(UUID policyId, Map<PolicyElementType,
            Set<ResourceKindKey>> request) {
        logger.debug("Get getPackagePolicyElements, id=" + policyId+ ", request=" + request.toString());

        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);

        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            return null;
        }

        // Copy needed policy elements
        Policy resPolicy = new Policy("");
        resPolicy.setId(policyId);
        resPolicy.setVersion(policy.getVersion());

        Map<PolicyElementType, PolicyElementBase> packageMap = new HashMap<>();
        resPolicy.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageMap);

        Map<PolicyElementType, PolicyElementBase> cachedPackageMap =
                policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);

        for (Map.Entry<PolicyElementType, Set<ResourceKindKey>> entry : request.entrySet()) {
            PolicyElementType policyElementType = entry.getKey();
            Set<ResourceKindKey> requestedResourceKindKey = entry.getValue();
            if (requestedResourceKindKey == null) {
                logger.warn("Wanted resourceKindKey is null");
                continue;
            }

            // An empty set stands for all kinds. Example: {SYMPTOM: {}} copies every symptom
            // package element, while {SYMPTOM: {K1}} copies only K1's element, and only if the
            // cache has one.
            if (requestedResourceKindKey.isEmpty()) {
                if (!((PackageSettings)cachedPackageMap.get(policyElementType)).isEmpty()) {
                    packageMap.put(policyElementType, CopyUtil.deepCopy(cachedPackageMap.get(policyElementType)));
                }
                continue;
            }

            // A new PackageSettings collects the chosen cached elements and is then copied whole
            // by deepCopy before it is stored.
            PackageSettings packageSettings = new PackageSettings();
            for (ResourceKindKey resourceKindKey : requestedResourceKindKey) {
                PackageElement cachedPackageElement =
                        PolicySettingsUtil.getPackageElementFromPkgMap(cachedPackageMap, policyElementType, resourceKindKey);

                if (cachedPackageElement != null) {
                    packageSettings.addOrUpdatePackageElement(resourceKindKey, cachedPackageElement);
                }
            }

            if (!packageSettings.isEmpty()) {
                packageMap.put(policyElementType, CopyUtil.deepCopy(packageSettings));
            }
        }

        return resPolicy;

    }

    /**
     * Looks up the threshold the policy would inherit, not its own: it reads the symptom entry
     * from the parent policy, or, for a policy with no parent, from the helper policy for
     * PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID. Only that one level is consulted, so a parent
     * that lacks the symptom yields null without climbing further. Example: child C with parent P
     * returns a copy of P's threshold for symptomId under resourceKindKey.
     */
    @Override
    public SymptomThreshold getSymptomDefaultThreshold(UUID policyId, ResourceKindKey resourceKindKey, String symptomId) {
        logger.debug("getSymptomDefaultThreshold, id=" + policyId + 
                ", resourceKindKey=" + resourceKindKey + ", symptomId=" + symptomId);
                
        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        
        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            return null;
        }
        
        // get the current policy id
        UUID currentPolicyId = policy.getParentPolicyId();
        
        if (currentPolicyId == null) {
            // reach the base or default policy
            return getSymptomThresholdInPolicy(policyRetriever.getHelperPolicy(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID), 
                                      resourceKindKey, symptomId);
        } else {
            // non default policy
            policy = policyRetriever.getPolicy(currentPolicyId);
            return getSymptomThresholdInPolicy(policy, resourceKindKey, symptomId);
        }
    }
    
    /**
     * Finds the SYMPTOM package element for the resource kind, then the entry by id, and copies
     * that entry's threshold. The entry is cast to Symptom, so symptom package entries must be
     * Symptom instances. Null when the kind or the symptom is absent.
     */
    private SymptomThreshold getSymptomThresholdInPolicy(Policy policy, ResourceKindKey resourceKindKey, String symptomId) {
            PackageElement packageElement = PolicySettingsUtil.getPackageElementFromPkgMap(
                    policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY),
                    PolicyElementType.SYMPTOM, resourceKindKey);           
            
            if (packageElement != null) {
                PackageEntry packageEntry = packageElement.getPackageEntry(symptomId);
                if (packageEntry != null) {
                    return CopyUtil.deepCopy(((Symptom)packageEntry).getThreshold());
                }
            }
            
            return null;
    }
    
    /**
     * Blocks until the policy cache reports initialized or the wait runs out (about 15 minutes),
     * then asks the retriever whatever the wait returned; null when there is no default policy.
     */
    @Override
    public UUID getDefaultPolicyId() {
        waitForPolicyCacheInitialized();

        Policy defaultPolicy = policyRetriever.getDefaultPolicy();

        if (defaultPolicy != null) {
            return defaultPolicy.getId();
        } else {
            return null;
        }
    }
    
    /**
     * Waits for cache initialization as getDefaultPolicyId does, then looks the base policy up
     * only while the stored id is still null. Once found, the id is reused for the life of the
     * service, so later calls do not see a different base policy.
     */
    @Override
    public UUID getBasePolicyId() {
        waitForPolicyCacheInitialized();
        
        if (basePolicyId == null) {
            Policy basePolicy = policyRetriever.getBasePolicy();
            if (basePolicy != null) {
                basePolicyId = policyRetriever.getBasePolicy().getId();
            }
        }
        
        return basePolicyId;
    }

    /**
     * Built from the retriever's helper policies rather than getPolicies, leaving out base
     * policies, and does not wait for cache initialization. A new HashSet is returned on each
     * call.
     */
    @Override
    public Collection<UUID> getAllPolicyIds() {
        Collection<UUID> policyIds = new HashSet<UUID>();
        Map<UUID, Policy> policies = policyRetriever.getHelperPolicies();
        for (Policy policy : policies.values()) {
            if (!policy.isBasePolicy()) {
                policyIds.add(policy.getId());
            }
        }
        
        return policyIds;
    }
    
    /**
     * Waits for initialization, then hands every helper policy to a GroupPolicyResolver that is
     * created per call and not kept.
     */
    @Override
    public Map<UUID, GroupPolicyInfo> getEffectiveGroupPolicy() {
        GroupPolicyResolver groupPolicyResolver = new GroupPolicyResolver();
        waitForPolicyCacheInitialized();
        return groupPolicyResolver.computeEffectiveGroupPolicy(policyRetriever.getHelperPolicies().values());
    }
    
    /**
     * Counts package entries per package element type in the merged view. The cache wait runs
     * first but its result is not checked, so a timeout still produces counts from what the cache
     * holds. The package map is taken from the merged policy before mergeBadgePackageSettings runs
     * on that policy's settings.
     */
    @Override
    public Map<PolicyElementType, Map<PackageEntryCountType, Integer>> getPolicyPackageEntryCountInfo(UUID policyId, long version, 
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate) {
        logger.debug("Get getPolicyPackageEntryCountInfo, id=" + policyId);
        
        // wait for cache update
        waitForCacheUpdate(policyId, version);
        
        // merge local changes
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                false, true, true, isCreate);
        
        if (policy == null) {
            return null;
        }
                 
        // get the original copies
        Map<PolicyElementType, PolicyElementBase> cachedPackageMap =
                policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        
        // Merge Badge symptom settings to package settings
        mergeBadgePackageSettings(policy.getSettings(), unCommittedLocalChange);
        
        // prepare result
        Map<PolicyElementType, Map<PackageEntryCountType, Integer>> packageEntryCountInfo = new HashMap<>();
        
        for (Map.Entry<PolicyElementType, PolicyElementBase> entry : cachedPackageMap.entrySet()) {
            PolicyElementType policyElementType = entry.getKey();
            
            PackageSettings packageSettings = (PackageSettings)entry.getValue(); 

            Map<PackageEntryCountType, Integer> countMap = new HashMap<>();
            packageEntryCountInfo.put(policyElementType, countMap);
            
            int totalEnabledCount = 0;
            int totalDisabledCount = 0;
            int manualEnabledCount = 0;
            int manualDisabledCount = 0;
            
            // With a new policy or any uncommitted changes, each entry of the merged view is
            // counted one by one; otherwise the counters kept on PackageSettings and on each
            // PackageElement are used. Example: three entries where isEnabled is true for two, one
            // has state MANUAL_ENABLED and none MANUAL_DISABLED give total enabled 2, total
            // disabled 1, manual enabled 1, manual disabled 0.
            if (isCreate || unCommittedLocalChange != null) {
                for (PackageElement packageElement : packageSettings.getSettings().values()) {
                    for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                        if (packageEntry.isEnabled()) {
                            ++totalEnabledCount;
                        } else {
                            ++totalDisabledCount;
                        }
                        if (packageEntry.getState() == ObjectState.MANUAL_ENABLED) {
                            ++manualEnabledCount;
                        } else if (packageEntry.getState() == ObjectState.MANUAL_DISABLED) {
                            ++manualDisabledCount;
                        }
                    }
                }
            } else {
                totalEnabledCount = packageSettings.getEnabledCount();
                totalDisabledCount = packageSettings.getDisabledCount();
                for (PackageElement packageElement : packageSettings.getSettings().values()) {
                    manualEnabledCount += packageElement.getManualEnabledCount();
                    manualDisabledCount += packageElement.getManualDisabledCount();
                }
            }
            
            // All four counters are stored for every type, zeros included.
            countMap.put(PackageEntryCountType.TOTAL_ENABLED_COUNT, totalEnabledCount);
            countMap.put(PackageEntryCountType.TOTAL_DISABLED_COUNT, totalDisabledCount);
            countMap.put(PackageEntryCountType.MANUAL_ENABLED_COUNT, manualEnabledCount);
            countMap.put(PackageEntryCountType.MANUAL_DISABLED_COUNT, manualDisabledCount);
        }
        
        return packageEntryCountInfo;
    }
    
    /**
     * Counts, per non-package resource kind of the merged policy, the elements present in a helper
     * view. For a new policy that view is the uncommitted change itself; otherwise it is a second
     * merge whose second argument is true. Kinds missing from the helper view count 0, and a
     * missing merged or helper policy gives null.
     */
    @Override
    public Map<ResourceKindKey, Integer> getPolicyElementCountInfo(UUID policyId, 
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate) {
        logger.debug("Get getPolicyElementCountInfo, id=" + policyId);
        
        // merge local changes
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                true, false, true, isCreate);
        
        if (policy == null) {
            return null;
        }
        
        Policy helperPolicy;
        
        if (isCreate) {
            helperPolicy = new Policy("tmp");
            helperPolicy.setSettings(unCommittedLocalChange);
        } else {
            helperPolicy = policySettingsUtil.mergeUnCommittedSettings(policyId, true, unCommittedLocalChange, 
                    true, false, false, isCreate);
            if (helperPolicy == null) {
                logger.info("Policy not found in db cache, policyId=" + policyId);
                return null;
            }
        }
        
        Map<ResourceKindKey, Integer> policyElementCountInfo = new HashMap<>();
        for (Map.Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> entry : policy.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            if (resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY)) {
                continue;
            }
            
            // get original settings
            Map<PolicyElementType, PolicyElementBase> dbPolicyElementMap = helperPolicy.getSettings().get(resourceKindKey);            

            int localPolicyElementCount = 0;
            // For an existing policy every key counts, whatever its value; for a new policy null
            // values in the uncommitted map are not counted.
            if (dbPolicyElementMap != null) {
                if (!isCreate) {
                    localPolicyElementCount = dbPolicyElementMap.size();
                } else {
                    for (PolicyElementBase policyElementBase : dbPolicyElementMap.values()) {
                        if (policyElementBase != null) {
                            localPolicyElementCount++;
                        }
                    }
                }
                // skip base policy density
                if (helperPolicy.isBasePolicy() && dbPolicyElementMap.containsKey(PolicyElementType.DENSITY)) {
                    // A base policy's DENSITY element is left out of the count, and the guard
                    // keeps the count from going below zero. Example: a base helper map {DENSITY,
                    // X, Y} gives 2.
                    if (localPolicyElementCount > 0) {
                        localPolicyElementCount--;
                    }
                }
            }
            
            policyElementCountInfo.put(resourceKindKey, localPolicyElementCount);
        }
        
        return policyElementCountInfo;
    }
    
    /**
     * Works like getPolicyElementCountInfo but returns the element types rather than their number,
     * and can be limited to given resource kinds. It waits for the cache version first without
     * checking the outcome, then builds the merged view and the helper view the same way.
     */
    @Override
    public Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementTypeInfo(UUID policyId, 
            long version,
            Set<ResourceKindKey> resourceKindKeys,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate) {
        logger.debug("Get getPolicyElementTypeInfo, id=" + policyId);
        
        waitForCacheUpdate(policyId, version);
        
        // merge local changes
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                true, false, true, isCreate);
        
        if (policy == null) {
            return null;
        }
        
        Policy dbPolicy;
        
        if (isCreate) {
            dbPolicy = new Policy("tmp");
            dbPolicy.setSettings(unCommittedLocalChange);
        } else {
            dbPolicy = policySettingsUtil.mergeUnCommittedSettings(policyId, true, unCommittedLocalChange, 
                    true, false, false, isCreate);
            if (dbPolicy == null) {
                logger.info("Policy not found in db cache, policyId=" + policyId);
                return null;
            }
        }
        
        Map<ResourceKindKey, Set<PolicyElementType>> policyElementTypeInfo = new HashMap<>();
        for (Map.Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> entry : policy.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            
            // With resourceKindKeys given, only those kinds are kept; with null, every kind is
            // kept except the package and all-resource-kind keys. && binds tighter than ||, so
            // this reads (given && not listed) || (null && (package || all)). Example: null drops
            // the package kind, while {package} keeps it, since only the second clause excludes
            // it.
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)
                    || resourceKindKeys == null && (resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY) ||
                    resourceKindKey.equals(VMConstants.ALL_RESOURCE_KIND_KEY))) { 
                continue;
            }
                
            // get original settings
            Map<PolicyElementType, PolicyElementBase> dbPolicyElementMap = dbPolicy.getSettings().get(resourceKindKey);            
            
            Set<PolicyElementType> policyElementTypes = new HashSet<>();
            if (dbPolicyElementMap != null) {
                if (!isCreate) {
                    policyElementTypes.addAll(dbPolicyElementMap.keySet());
                } else {
                    for (Map.Entry<PolicyElementType, PolicyElementBase> policyElementTypeEntry : dbPolicyElementMap.entrySet()) {
                        if (policyElementTypeEntry.getValue() != null) {
                            policyElementTypes.add(policyElementTypeEntry.getKey());
                        }
                    }
                }
                // remove base policy density
                if (dbPolicy.isBasePolicy()) {
                    // A base policy's DENSITY type is removed from the result, in line with the
                    // count method.
                    policyElementTypes.remove(PolicyElementType.DENSITY);
                }
            }
            
            policyElementTypeInfo.put(resourceKindKey, policyElementTypes);
        }
        
        return policyElementTypeInfo;
    }
    
    @Override
    public Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(
            UUID policyId, ResourceKindKey resourceKindKey) {
        return getPolicyElementDetailsInt(policyId, resourceKindKey, null, false);
    }
    
    @Override
    public Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(
            UUID policyId, ResourceKindKey resourceKindKey,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
        return getPolicyElementDetailsInt(policyId, resourceKindKey, unCommittedLocalChange, isCreate);
    }
    
    /**
     * Gives, for one non-package resource kind, the detail of each element type present in the
     * merged view. The types come from the merged policy, but each detail comes from
     * getPolicyElementDetail, which merges again and may walk up to parent policies, so a listed
     * type whose lookup returns null is left out.
     */
    private Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetailsInt(
            UUID policyId, ResourceKindKey resourceKindKey,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate) {
        logger.debug("Get policy element details, policyId: " + policyId + ", resourceKindKey: " + resourceKindKey);
        
        // The package kind is rejected with null before any merge.
        if (resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY)) {
            logger.info("Unsupported resource kind key: " + resourceKindKey);
            return null;
        }
      
        // get merged policy
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                true, false, true, isCreate);
        
        if (policy == null) {
            // policy doesn't exist
            return null;
        }
        
        // copy needed policy elements
        Map<PolicyElementType, PolicyElementDetail> policyElementDetails = new HashMap<>();

        Map<PolicyElementType, PolicyElementBase> policyElementMap = policy.getSettings().get(resourceKindKey);
        
        // A kind missing from the merged view gives an empty map, not null, so null keeps meaning
        // an unsupported kind or a policy that was not found.
        if (policyElementMap == null) {
            logger.info("Cached policy doesn't have resourceKindKey, " +
                    "policyId=" + policyId + ", resourceKindKey" + resourceKindKey);
            // return empty set of policy details
            return policyElementDetails;
        }
        
        for (PolicyElementType policyElementType : policyElementMap.keySet()) {
            PolicyElementDetail policyElementDetail = getPolicyElementDetail(policyId, resourceKindKey, 
                    policyElementType, unCommittedLocalChange, isCreate);
            if (policyElementDetail != null) {
                policyElementDetails.put(policyElementType, policyElementDetail);
            }
        }

        return policyElementDetails;
    }

    @Override
    public Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(
            UUID policyId, PolicyElementType policyElementType) {
        return getPolicyElementDetailsInt(policyId, policyElementType, null);
    }
    
    @Override
    public Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(
            UUID policyId, PolicyElementType policyElementType,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
        return getPolicyElementDetailsInt(policyId, policyElementType, unCommittedLocalChange);
    }
    
    /**
     * Gives, for one element type, its detail under every resource kind of the merged view.
     * Package element types are rejected with null. Uncommitted changes are merged, but isCreate
     * is passed as false both to the merge and to each detail lookup, so a detail never takes the
     * uncommitted-element path used for new policies.
     */
    private Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetailsInt(
            UUID policyId, PolicyElementType policyElementType,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange) {
        logger.debug("Get policy element details by element type, policyId: " + policyId + ", policyElementType: " + policyElementType);
        
        if (policyElementType == PolicyElementType.PROBLEM
                || policyElementType == PolicyElementType.SYMPTOM
                || policyElementType == PolicyElementType.METRIC_ATTRIBUTE
                || policyElementType == PolicyElementType.SUPER_METRIC_ATTRIBUTE
                || policyElementType == PolicyElementType.CUSTOM_PROFILE) {
            logger.info("Unsupported policy element type: " + policyElementType);
            return null;
        }
  
        // merge local changes
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                true, false, true, false);
        
        if (policy == null) {
            return null;
        }
        
        Map<ResourceKindKey, PolicyElementDetail> policyElementDetails = new HashMap<>();
        // Every kind is tried, the package kind included; kinds whose detail lookup gives null are
        // left out.
        for (Map.Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> resourceKindMap : policy.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = resourceKindMap.getKey();
            PolicyElementDetail policyElementDetail = getPolicyElementDetail(policyId, resourceKindKey, 
                    policyElementType, unCommittedLocalChange, false);

            if (policyElementDetail != null) {
                policyElementDetails.put(resourceKindKey, policyElementDetail);
            }
        }

        return policyElementDetails;
    }

    /**
     * Finds enabled package entries that refer to the given object: problems that use a symptom,
     * or symptoms built on a metric attribute or on a super metric. Returns a map from each
     * referring entry's id to its display text, which is null when the definition is not cached.
     * Other element types and missing policies give null. Reads the cache only.
     */
    @Override
    public Map<String, String> getReferringObjects(UUID policyId, PolicyElementType policyElementType,
                    ResourceKindKey resourceKindKey, String id) {
        logger.debug("Get referring objects, policyId: " + policyId + ", policyElementType: " + policyElementType
                    + ", resourceKindKey: " + resourceKindKey + ", id=" + id);
    

        if (policyElementType != PolicyElementType.SYMPTOM
                    && policyElementType != PolicyElementType.METRIC_ATTRIBUTE
                    && policyElementType != PolicyElementType.SUPER_METRIC_ATTRIBUTE) {
            logger.info("Unsupported policy element type: " + policyElementType);
            return null;
        }
    
        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            return null;
        }
        
        // Only METRIC_ATTRIBUTE uses resourceKindKey; the symptom and super metric lookups search
        // every kind.
        if (policyElementType == PolicyElementType.SYMPTOM) {
            return getEnabledProblemBySymptomRef(policy, id);
        } else if (policyElementType == PolicyElementType.METRIC_ATTRIBUTE) {
            return getEnabledSymptomByMetricRef(policy, resourceKindKey, id);
        }
        // else super metrics
        return getEnabledSymptomBySuperMetricRef(policy, id);
    }
    
    /**
     * Returns one page of package entries for an element type. The cache must reach the given
     * version first, and a timed-out wait gives null. The merged package map and the caller's raw
     * uncommitted package changes both go to a PolicyPackagePaginationUtil built per call, which
     * produces the page.
     */
    @Override
    public List<PackageItem> getPaginatedPolicyPackageData(UUID policyId, long version,
            PolicyElementType policyElementType, PackageSearchParam packageSearchParam, 
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate, boolean retrieveBadgeSymptom) {
        logger.debug("getPaginatedPolicyPackageData, policyId: " + policyId
                + ", policyElementType: " + policyElementType);
        
        // Wait till cache is up to date
        if (!waitForCacheUpdate(policyId, version)) {
            return null;
        }
        
        Set<PolicyElementType> policyElementTypes = new HashSet<PolicyElementType>();
        // PROBLEM, SYMPTOM and CUSTOM_PROFILE are paged on their own; every other type,
        // METRIC_ATTRIBUTE included, pages metric and super metric attributes together.
        if (policyElementType == PolicyElementType.PROBLEM 
                || policyElementType == PolicyElementType.SYMPTOM
                || policyElementType == PolicyElementType.CUSTOM_PROFILE) {
            policyElementTypes.add(policyElementType);
        } else {
            policyElementTypes.add(PolicyElementType.METRIC_ATTRIBUTE);
            policyElementTypes.add(PolicyElementType.SUPER_METRIC_ATTRIBUTE);
        }
        
        // merge uncommitted settings
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                false, true, true, isCreate);
        
        if (policy == null) {
            return null;
        }
        
        Map<PolicyElementType, PolicyElementBase> packageSettingMap = 
                policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        
        // Stays null when there are no uncommitted changes.
        Map<PolicyElementType, PolicyElementBase> unCommittedPkgChangeMap = null;
        if (unCommittedLocalChange != null) {
            unCommittedPkgChangeMap = unCommittedLocalChange.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        }
        
        PolicyPackagePaginationUtil policyPackagePaginationUtil = 
                new PolicyPackagePaginationUtil(userDataService, alertDefinitionCache, symptomDefinitionCache, recommendationCache);
        
        return policyPackagePaginationUtil.getPaginatedPolicyPackageData(packageSettingMap, policyElementTypes, 
                packageSearchParam, unCommittedPkgChangeMap, isCreate, retrieveBadgeSymptom);
    }
    
    /**
     * For each requested resource kind and badge, finds the symptoms on the badge's metric, keyed
     * by severity, after merging uncommitted badge symptoms in. A null version skips the cache
     * wait; a non-null version that the cache does not reach gives null. Every requested pair gets
     * an entry, with an empty map when no symptom matches or the kind has no symptom element.
     */
    @Override
    public Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, Symptom>> getBadgeSymptoms(
            UUID policyId, Long version, Set<ResourceKindBadge> resourceKindBadges,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate) {
        logger.debug("Get badge symptoms: policyId=" + policyId + ", version=" + version +
                ", resourceKindBadge=" + resourceKindBadges);
        
        // Wait till cache is up to date
        if ((version != null) && !waitForCacheUpdate(policyId, version)) {
            return null;
        }
        
        // merge uncommitted settings
        Policy policy = policySettingsUtil.mergeUnCommittedSettings(policyId, false, unCommittedLocalChange, 
                false, true, true, isCreate);
        
        if (policy == null) {
            return null;
        }

        // merge the badge settings
        mergeBadgePackageSettings(policy.getSettings(), unCommittedLocalChange);

        Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, Symptom>> result = new HashMap<>();
        PackageSettings symptomSettings = (PackageSettings) policy.getSettings()
                .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY).get(PolicyElementType.SYMPTOM);
        
        // Groups the requested pairs by resource kind so each kind's symptom element is fetched
        // once; duplicate pairs collapse in the badge set.
        Map<ResourceKindKey, Set<Badge>> requestedBadges = new HashMap<>();
        for (ResourceKindBadge resourceKindBadge : resourceKindBadges) {
            ResourceKindKey resourceKindKey = resourceKindBadge.getResourceKindKey();
            Set<Badge> badges = requestedBadges.get(resourceKindKey);
            if (badges == null) {
                badges = new HashSet<>();
                requestedBadges.put(resourceKindKey, badges);
            }
            badges.add(resourceKindBadge.getBadge());
        }
            
        for (Map.Entry<ResourceKindKey, Set<Badge>> resourceKindMap : requestedBadges.entrySet()) {
            ResourceKindKey resourceKindKey = resourceKindMap.getKey();
            PackageElement packageElement = symptomSettings.getPackageElement(resourceKindKey);
                
            Set<Badge> badges = resourceKindMap.getValue();
            for (Badge badge : badges) {
                Map<EventConstants.AlertCriticalityEnum, Symptom> symptomMap = new HashMap<>();
                if (packageElement != null) {
                    // The badge metric key and each symptom's metric attribute are lowercased, so
                    // the match ignores case. Symptoms without a metric key are skipped.
                    String badgeMetricKey = badge.getMetricKey().toLowerCase();
                    for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                        Symptom symptom = (Symptom) packageEntry;
                        MetricKey metricKey = symptom.getMetricKey();
                        if (metricKey != null && badgeMetricKey.equals(metricKey.getAttribute().toLowerCase())) {
                            Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo = null;
                            EventConstants.AlertCriticalityEnum severity = null;
                            // Badge symptom ids carry their own badge and severity, read through
                            // SymptomData.getBadgeSymptomInfoById; other symptoms take the
                            // severity of their cached symptom definition, or null when it is not
                            // cached.
                            if (SymptomData.isBadgeSymptom(symptom.getId())) {
                                // badge symptom
                                badgeSymptomInfo = SymptomData.getBadgeSymptomInfoById(symptom.getId());
                                severity = badgeSymptomInfo.getsecond();
                            } else {
                                SymptomDefinitionInfo symptomDefinitionInfo =
                                        symptomDefinitionCache.getSymptomDefinitionInfo(symptom.getId());
                                severity = (symptomDefinitionInfo != null) ?
                                        symptomDefinitionInfo.getSymptomDefinition().getSeverity() : null;
                            }
                            // Only critical, immediate and warning are kept; a later match with
                            // the same severity replaces an earlier one.
                            if (badgeSymptomSeveritySet.contains(severity)) {
                                symptomMap.put(severity, CopyUtil.deepCopy(symptom));
                            }
                        }
                        // Once all three severities are filled, the element's remaining entries
                        // are skipped; the check runs after each entry, matching or not.
                        if (symptomMap.size() == badgeSymptomCount) {
                            // we have all symptoms
                            break;
                        }
                    }
                }
                // The key is a new ResourceKindBadge built from the kind and the badge.
                result.put(new ResourceKindBadge(resourceKindKey, badge), symptomMap);
            }
        }
      
        return result;
    }

    /**
     * Single-id form of the next method; gives an empty set, not null, when no policy enables the
     * super metric, because that map is pre-filled for every id.
     */
    @Override
    public Set<UUID> getPolicyIdsForEnabledSuperMetric(UUID superMetricId) {
        logger.debug("Get policy ids for enabled super metric: superMetricId=" + superMetricId);

        Map<UUID, Set<UUID>> superMetricToPolicyIdsMap =
                getPolicyIdsForEnabledSuperMetrics(Collections.singleton(superMetricId));
        return superMetricToPolicyIdsMap.get(superMetricId);
    }
    
    /**
     * For each super metric id, collects the ids of non-base cached policies in which some package
     * element holds that id as an enabled SUPER_METRIC_ATTRIBUTE entry, looked up by the UUID's
     * string form. Every requested id starts with an empty set, so all ids appear in the result.
     * Example: ids {s1, s2} where only policy P enables s1 gives {s1: {P}, s2: {}}.
     */
    @Override
    public Map<UUID, Set<UUID>> getPolicyIdsForEnabledSuperMetrics(Set<UUID> superMetricIds) {
        logger.debug("Get policy ids for enabled super metric: superMetricIds="+superMetricIds.toString());

        Map<UUID, Set<UUID>> superMetricToPolicyIdsMap = new HashMap<UUID, Set<UUID>>();
        for (UUID superMetricId : superMetricIds) {
            superMetricToPolicyIdsMap.put(superMetricId, new HashSet<UUID>());
        }

        // loop all policies, skipping the base policy
        Map<UUID, Policy> policies = policyRetriever.getPolicies();
        for (Policy policy : policies.values()) {
            if (policy.isBasePolicy()) {
                continue;
            }

            UUID policyId = policy.getId();
            Map<PolicyElementType, PolicyElementBase> packageSettingMap =
                    policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);

            PackageSettings packageSettings = 
                    (PackageSettings) packageSettingMap.get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);

            // A policy enabling the id under several kinds is recorded once, since the value is a
            // set.
            for (PackageElement packageElement : packageSettings.getSettings().values()) {
                for (UUID superMetricId : superMetricIds) {
                    PackageEntry packageEntry = packageElement.getPackageEntry(superMetricId.toString());
                    if (packageEntry != null && packageEntry.isEnabled()) {
                        superMetricToPolicyIdsMap.get(superMetricId).add(policyId);
                    }
                }
            }
        }

        return superMetricToPolicyIdsMap;
    }
    
    /**
     * Same search for one id of any package element type; a policy's elements are scanned only
     * until the first enabled match, since one hit is enough to include it.
     */
    @Override
    public Set<UUID> getPolicyIdsForEnabledPackageType(PolicyElementType policyElementType, String id) {
        logger.debug("Get policy ids for enabled package type="+policyElementType+"id=" + id);

        Set<UUID> policyIds = new HashSet<UUID>();

        Map<UUID, Policy> policies = policyRetriever.getPolicies();
        for (Policy policy : policies.values()) {
            if (policy.isBasePolicy()) {
                continue;
            }

            Map<PolicyElementType, PolicyElementBase> packageSettingMap =
                    policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);

            PackageSettings packageSettings =
                    (PackageSettings) packageSettingMap.get(policyElementType);

            for (PackageElement packageElement : packageSettings.getSettings().values()) {
                PackageEntry packageEntry = packageElement.getPackageEntry(id);
                if (packageEntry != null && packageEntry.isEnabled()) {
                    policyIds.add(policy.getId());
                    break;
                }
            }
        }

        return policyIds;
    }

    /**
     * For each given policy, lists per resource kind the ids of super metric and metric attribute
     * entries that are MetricAttributeData with isDtEnabled true. Missing and base policies are
     * skipped and get no entry. Every kind present in either setting gets a set, possibly empty.
     * Example: kind K with super metric s1 and metric m1 both dt-enabled gives {K: {s1, m1}}.
     */
    @Override
    public Map<UUID, Map<ResourceKindKey, Set<String>>> getDtEnabledAttributeIds(Set<UUID> policyIds) {
        logger.debug("Get dt enabled attribute ids: policyIds="+policyIds.toString());

        Map<UUID, Map<ResourceKindKey, Set<String>>> policyIdsResourceKindKeyToAttributeIdsMap =
                new HashMap<UUID, Map<ResourceKindKey, Set<String>>>();

        for (UUID policyId : policyIds) {
            Policy policy = policyRetriever.getPolicy(policyId);
            if (policy == null || policy.isBasePolicy()) {
                continue;
            }

            Map<ResourceKindKey, Set<String>> resourceKindKeyAttributeIds =
                    new HashMap<ResourceKindKey, Set<String>>();
            policyIdsResourceKindKeyToAttributeIdsMap.put(policyId, resourceKindKeyAttributeIds);

            Map<PolicyElementType, PolicyElementBase> packageSettingMap =
                    policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);


            PackageSettings superMetricPackageSettings =
                    (PackageSettings) packageSettingMap.get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);

            // Null when the policy has no super metric settings; the metric pass below then
            // creates the per-kind sets itself.
            if (superMetricPackageSettings != null) {
                for (Map.Entry<ResourceKindKey, PackageElement> resourceKindPackageElement : 
                    superMetricPackageSettings.getSettings().entrySet()) {
                    Set<String> attributeIds = new HashSet<String>();
                    resourceKindKeyAttributeIds.put(resourceKindPackageElement.getKey(), attributeIds);

                    for (PackageEntry packageEntry : 
                        resourceKindPackageElement.getValue().getSettings().values()) {
                        if (packageEntry instanceof MetricAttributeData && 
                                ((MetricAttributeData) packageEntry).isDtEnabled()) {
                            attributeIds.add(packageEntry.getId());
                        }
                    }
                }
            }

            PackageSettings metricPackageSettings =
                    (PackageSettings) packageSettingMap.get(PolicyElementType.METRIC_ATTRIBUTE);

            if (metricPackageSettings != null) {
                for (Map.Entry<ResourceKindKey, PackageElement> resourceKindPackageElement : 
                    metricPackageSettings.getSettings().entrySet()) {
                    // keep the super metric ids already collected for this resource kind
                    Set<String> attributeIds = resourceKindKeyAttributeIds.get(resourceKindPackageElement.getKey());
                    // A kind that appears only in the metric settings gets its set created here.
                    if (attributeIds == null) {
                        attributeIds = new HashSet<String>();
                        resourceKindKeyAttributeIds.put(resourceKindPackageElement.getKey(), attributeIds);
                    }

                    for (PackageEntry packageEntry : 
                        resourceKindPackageElement.getValue().getSettings().values()) {
                        if (packageEntry instanceof MetricAttributeData && 
                                ((MetricAttributeData) packageEntry).isDtEnabled()) {
                            attributeIds.add(packageEntry.getId());
                        }
                    }
                }
            }
        }

        return policyIdsResourceKindKeyToAttributeIdsMap;
    }

    /**
     * Polls policyRetriever.isCacheInitialized every 5000 ms. Returns true as soon as it reports
     * initialized, and false after 181 unsuccessful checks (about 905 seconds of sleeping) or on
     * any exception thrown during the sleep, interrupts included.
     */
    @Override
    public boolean waitForPolicyCacheInitialized() {
        int retryCount = 0;
        
        // The <= bound allows counts 0 to 180, so the last failed check is still followed by a
        // sleep before false is returned.
        while (retryCount <= MAX_NUMBER_RETRY_POLICY_CACHE_INIT) {
            if (policyRetriever.isCacheInitialized()) {
                return true;
            }
            
            try {
                Thread.sleep(WAIT_TIME_RETRY_POLICY_CACHE_INIT);
                retryCount++;
            } catch (Exception ex) {
                logger.info("Get interrupted exception", ex);
                return false;
            }
        }
        
        return false;
    }
    
    //--------------------------------------------------------------------
    // private methods
    //--------------------------------------------------------------------
    
    private Map<String, String> getEnabledProblemBySymptomRef(Policy policy, String id) {
        // Looks up the symptom's relationship record by the key
        // SymptomRelationship.constructUniqueKey(id) and takes its problem ids. For each problem
        // id, the PROBLEM package elements are scanned up to the first element holding that id,
        // and the id is recorded with its alert definition description only if that entry is
        // enabled. The relationship set must hold at least one record, as its first element is
        // read directly.
        Map<String, String> referringObjects = new HashMap<>();
        
        // get symptom relationship
        Set<String> symptomSet = new HashSet<>();
        symptomSet.add(SymptomRelationship.constructUniqueKey(id));
        Set<SymptomRelationship> symptomRelationships = userDataService.getSymptomRelationships(symptomSet);
        
        SymptomRelationship symptomRelationship = symptomRelationships.iterator().next();
        Set<String> problemIds = symptomRelationship.getProblemIds();
        
        PackageSettings packageSettings = (PackageSettings)PolicySettingsUtil.getPolicyElementFromSettings(policy.getSettings(), 
                VMConstants.PACKAGE_RESOURCE_KIND_KEY, PolicyElementType.PROBLEM);
        for (String problemId : problemIds) {
            for (PackageElement packageElement : packageSettings.getSettings().values()) {
                PackageEntry packageEntry = packageElement.getSettings().get(problemId);
                if (packageEntry != null) {
                    if (packageEntry.isEnabled()) {
                        referringObjects.put(problemId, getProblemName(packageEntry.getId())); 
                    }
                        break;
                    }
                }
            }
            
            return referringObjects;
    }
    
    /**
     * Scans the SYMPTOM package element of one resource kind for enabled Symptom entries whose
     * metric attribute equals id ignoring case, and maps each to its symptom definition name. No
     * element for the kind gives an empty map.
     */
    private Map<String, String> getEnabledSymptomByMetricRef(Policy policy
                , ResourceKindKey resourceKindKey, String id) {
        Map<String, String> referringObjects = new HashMap<>();
        
        PackageElement packageElement = PolicySettingsUtil.getPackageElementFromPkgMap(
                policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY), 
                PolicyElementType.SYMPTOM, resourceKindKey);
        if (packageElement != null) {
            for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                if (packageEntry.isEnabled()) {
                    // we found the enabled symptom and now check the metric key
                    MetricKey metricKey = ((Symptom)packageEntry).getMetricKey();
                    if (metricKey != null &&
                            metricKey.getAttribute().equalsIgnoreCase(id)) {
                        // okay we got a match
                        referringObjects.put(packageEntry.getId(), getSymptomName(packageEntry.getId())); 
                    }
                }
            }
        }
        
        return referringObjects;
    }
    
    /**
     * Name from the cached symptom definition, or null when the symptom definition cache has no
     * entry for the id.
     */
    private String getSymptomName(String symptomId) {
        SymptomDefinitionData symptomDefinition = symptomDefinitionCache.getSymptomDefinitionData(symptomId);
        if (symptomDefinition != null) {
            return symptomDefinition.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Uses the alert definition's description as the problem's display text; null when not cached.
     */
    private String getProblemName(String problemId) {
        AlertDefinitionData alertDefinitionData = alertDefinitionCache.getAlertDefinition(problemId);
        if (alertDefinitionData != null) {
            return alertDefinitionData.getDescription();
        } else {
            return null;
        }
    }
    
    /**
     * Searches every kind's SYMPTOM element for enabled symptoms whose trigger is a
     * SymptomMetricTrigger on exactly this super metric's key. id must be a UUID string, as
     * UUID.fromString throws IllegalArgumentException otherwise.
     */
    private Map<String, String> getEnabledSymptomBySuperMetricRef(Policy policy, String id) {
        Map<String, String> referringObjects = new HashMap<>();
        // The super metric's MetricKey is derived from the UUID once, then compared with equals
        // against each symptom's key.
        MetricKey superMetricKey = PlatformConstants.superMetricKeyByUuid(UUID.fromString(id));
        PackageSettings packageSettings = (PackageSettings)PolicySettingsUtil.getPolicyElementFromSettings(policy.getSettings(), 
                VMConstants.PACKAGE_RESOURCE_KIND_KEY, PolicyElementType.SYMPTOM);
        for (PackageElement packageElement : packageSettings.getSettings().values()) {
            for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                if (packageEntry.isEnabled()) {
                    // we found the enabled symptom and now check the metric key
                    Symptom symptom = (Symptom) packageEntry;
                    if (symptom.getTrigger() instanceof SymptomMetricTrigger) {
                        MetricKey metricKey = symptom.getMetricKey();
                        // isSuperMetricUuid filters the keys first, so only super metric keys
                        // reach the equals comparison.
                        if (metricKey != null && PlatformConstants.isSuperMetricUuid(metricKey)) {
                            if (superMetricKey.equals(metricKey)) {
                                // okay we got a match
                                referringObjects.put(symptom.getId(), getSymptomName(packageEntry.getId())); 
                            }
                        }
                    }
                }
            }
        }
        
        return referringObjects;
    }
    
    /**
     * Finds where an element of the given kind and type is defined, walking from the policy up
     * through its parents. Each level builds a helper view with mergeUnCommittedSettings, and only
     * the first level gets the uncommitted changes; parents are read with null. The detail carries
     * a copy of the element plus the id and name of the policy that holds it. The recursion ends
     * at a policy with no parent, so the parent chain must not loop.
     */
    private PolicyElementDetail getPolicyElementDetail(UUID policyId, ResourceKindKey resourceKindKey, 
            PolicyElementType policyElementType,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean isCreate) {
        Policy helperPolicy = policySettingsUtil.mergeUnCommittedSettings(policyId, true, unCommittedLocalChange,
                true, false, false, isCreate);

        if (helperPolicy == null) {
            // policy doesn't exist
            return null;
        }

        // get the element from the helper policy
        PolicyElementBase policyElementBase = 
                PolicySettingsUtil.getPolicyElementFromSettings(helperPolicy.getSettings(), resourceKindKey, policyElementType);

        if (policyElementBase != null) {
            // For a new policy whose uncommitted change has the element, the detail is built from
            // a copy of that uncommitted element and its policy id and name are left null.
            if (isCreate && unCommittedLocalChange != null) {
                PolicyElementBase uncommittedPolicyElementBase =
                        PolicySettingsUtil.getPolicyElementFromSettings(unCommittedLocalChange, resourceKindKey, policyElementType);
                if (uncommittedPolicyElementBase != null) {
                    return new PolicyElementDetail(CopyUtil.deepCopy(uncommittedPolicyElementBase), null, null);
                }
            }
           return new PolicyElementDetail(CopyUtil.deepCopy(policyElementBase), helperPolicy.getId(), helperPolicy.getName());
        } else {
            // Not found at this level: a policy without a parent ends the search with null,
            // otherwise the parent is tried. Example: child C lacks the element but its parent P
            // has it, so the detail copies P's element and carries P's id and name.
            if (helperPolicy.getParentPolicyId() == null) {
                // reach base or default policy
                return null;
            } else {
                // non default policy
                return getPolicyElementDetail(helperPolicy.getParentPolicyId(), resourceKindKey, policyElementType,
                        null, isCreate);
            }
        }
    }
    
    //--------------------------------------------------------------------
    // policy cache update notification
    //--------------------------------------------------------------------
    
    @Override
    public void registerPolicyCacheUpdateListener(IPolicyCacheUpdateListener listener) {
        // Delegates to the notifier passed to the constructor; the service keeps no listener list
        // of its own.
        policyCacheUpdateNotifier.registerListener(listener);
    }
    
    @Override
    public void removePolicyCacheUpdateListener(IPolicyCacheUpdateListener listener) {
        policyCacheUpdateNotifier.removeListener(listener);
    }
    
    //--------------------------------------------------------------------
    // policy cleanup task
    //--------------------------------------------------------------------
    public static class PolicyCleanupTask extends DistributedTimer {
        /**
         * The task is shared with the other members through the task region, so it holds no
         * service; it runs the cleanup of the policy service of the member that runs it.
         */
        private static final long serialVersionUID = 6248038774400065357L;
        
        /**
         * Name, first delay and period are handed to DistributedTimer; launchPolicyCleanupTask
         * passes one day for both.
         */
        public PolicyCleanupTask(String name, long delay, long period) {
            super(name, delay, period);    
        }
        
        /**
         * The cast is needed because cleanupPackageSettingsInDB is private to PolicyService: the
         * nested class may call it, but only through a PolicyService reference, so the engine's
         * policy service must be of this class.
         */
        @Override
        protected void doRun() {
            logger.info("Run policy clean up task");
            ((PolicyService) AnalyticsEngine.getPolicyService()).cleanupPackageSettingsInDB();
        }
    }
    
    /**
     * Submits the cleanup timer to the analytics task executor under the fixed name
     * policyCleanupTask, unless the new task's state reports FAILED. AlreadyRunningException is
     * logged at info and ignored; other DistributedTaskException failures are logged as errors and
     * not rethrown, so the service is still constructed.
     */
    private void launchPolicyCleanupTask() {
        // Schedule policy cleanup task
        try
        {
            PolicyCleanupTask policyCleanupTask =
                    new PolicyCleanupTask(POLICY_CLEANUP_TASK_NAME, cleanupTaskPeriod, cleanupTaskPeriod);

            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            
            // only execute it when it's not running
            if (policyCleanupTask.getState().getStatus() != DistributedTask.DistributedTaskState.Status.FAILED)
            {
                taskExecutor.execute(policyCleanupTask);
                logger.info("PolicyCleanupTask has been put to distributed tasks pool.");
            }
        }
        catch (AlreadyRunningException e)
        {
            // already running, nothing to do
            logger.info("policyCleanupTask is already running");
        }
        catch (DistributedTaskException e)
        {
            logger.error("Failed to execute policyCleanupTask upon startup: " + e.getMessage(), e);
        }
    }
    
    /**
     * Loads every persisted object under the Policy namespace, prunes each Policy's package
     * settings against the default package policy held by the retriever, and writes back only the
     * policies that changed, in one batchAction call. Any exception, including a null from the
     * helper policy lookup, is logged and not rethrown; a failure before the batch call writes
     * nothing.
     */
    private void cleanupPackageSettingsInDB() {
        try {
            // get default package policy
            Policy defaultPackagePolicy = policyRetriever.getHelperPolicy(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID);
            Map<PolicyElementType, PolicyElementBase> defaultPackageMap = 
                    defaultPackagePolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            
            // loop through all policies to cleanup the package settings
            Set<IGlobalSerializable> updateCandidates = new HashSet<>();
            // Policies are read from persistence, not from the cache, and are changed in place by
            // cleanupPackageSettings before the write-back; non-Policy objects under the prefix
            // are ignored.
            Collection<IGlobalSerializable> allPolicies = 
                    this.globalPersistence.queryStartsWith(POLICY_NAME_SPACE, null, POLICY_NAME_SPACE + '.').values();
            for (IGlobalSerializable globalSerializable : allPolicies) {
                if (globalSerializable instanceof Policy) {
                    Policy policy = (Policy)globalSerializable;
                    if (cleanupPackageSettings(policy, defaultPackageMap)) {
                        // The policy has changed for package settings
                        updateCandidates.add(policy);
                        logger.info("Cleanup policy package settings, policyId=" + policy.getId());
                    }
                }
            }
            
            // Update all affected policy
            if (!updateCandidates.isEmpty()) {
                logger.info("Cleanup policy count: " + updateCandidates.size());
                // send back to global persistence
                this.globalPersistence.batchAction(POLICY_NAME_SPACE, updateCandidates,
                        null, null, true);
            }
        } catch (Exception e) {
            logger.error("Failed to cleanup package settings, errMsg=" + e.getMessage(), e);
        }
    }
    
    /**
     * Removes from each package element every entry whose id the default package settings of the
     * same element type do not hold for the same resource kind, then drops elements left empty,
     * and returns true if anything was removed. Iterator.remove lets the maps shrink while they
     * are walked without a ConcurrentModificationException. Example: kind K with symptom entries a
     * and b, where the default holds only a under K, loses b; if neither were there, K's element
     * would be removed.
     */
    private boolean cleanupPackageSettings(Policy policy, Map<PolicyElementType, PolicyElementBase> defaultPackageMap) {
        boolean isChanged = false;
        Map<PolicyElementType, PolicyElementBase> packageMap = 
                policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
                
        for (Map.Entry<PolicyElementType, PolicyElementBase> packageMapEntry : packageMap.entrySet()) {
            // get policy element type
            PolicyElementType policyElementType = packageMapEntry.getKey();
            
            // get package settings
            PackageSettings packageSettings = (PackageSettings)packageMapEntry.getValue();
            
            // get default package settings
            PackageSettings defaultPackageSettings = (PackageSettings)defaultPackageMap.get(policyElementType);
            
            // loop through package element
            Iterator<Map.Entry<ResourceKindKey, PackageElement>> packageElementIter =
                    packageSettings.getSettings().entrySet().iterator();
            while (packageElementIter.hasNext()) {
                Map.Entry<ResourceKindKey, PackageElement> packageElementEntry =
                        packageElementIter.next();
                ResourceKindKey resourceKindKey = packageElementEntry.getKey();
                PackageElement packageElement = packageElementEntry.getValue();
                
                Iterator<Map.Entry<String, PackageEntry>> packageEntryIter =
                        packageElement.getSettings().entrySet().iterator();
                while (packageEntryIter.hasNext()) {
                    Map.Entry<String, PackageEntry> entry = packageEntryIter.next();
                    String id = entry.getKey();
                    if (defaultPackageSettings.getPackageEntry(resourceKindKey, id) == null) {
                        // cannot find the package entry in the default package, remove it
                        packageEntryIter.remove();
                        isChanged = true;
                    }
                }
                
                // This also drops elements that were already empty before the scan, which alone
                // marks the policy as changed.
                if (packageElement.isEmpty()) {
                    packageElementIter.remove();
                    isChanged = true;
                }
            }
        }
        
        return isChanged;
    }

    /**
     * Folds badge symptoms from the uncommitted package settings into the target symptom settings,
     * editing the target in place. For each non-null uncommitted badge symptom, a target symptom
     * with the same kind, badge metric and severity has the uncommitted entry applied to it;
     * otherwise the entry is added as a new Symptom. Does nothing without uncommitted package
     * settings.
     */
    private void mergeBadgePackageSettings(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> targetSettings,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedSettings) {
        if (unCommittedSettings == null || unCommittedSettings.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY) == null) {
            return;
        }

        // get symptom package settings
        PackageSettings targetSymptomSettings = (PackageSettings) targetSettings.get(
                VMConstants.PACKAGE_RESOURCE_KIND_KEY).get(PolicyElementType.SYMPTOM);
        PackageSettings uncommittedSymptomSettings = (PackageSettings) unCommittedSettings.get(
                VMConstants.PACKAGE_RESOURCE_KIND_KEY).get(PolicyElementType.SYMPTOM);

        // loop through uncommitted package settings to find the badge symptoms
        for (Map.Entry<ResourceKindKey, PackageElement> resourceKindKeyEntry : uncommittedSymptomSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = resourceKindKeyEntry.getKey();
            PackageElement packageElement = resourceKindKeyEntry.getValue();
            
            Set<Symptom> uncommittedPackageEntries = new HashSet<Symptom>();
            for (Map.Entry<String, PackageEntry> entry : packageElement.getSettings().entrySet()) {
                String id = entry.getKey();
                // Only badge symptom ids with a non-null value are merged; ordinary symptoms are
                // left to the earlier settings merge.
                if (SymptomData.isBadgeSymptom(id) && entry.getValue() != null) {
                    Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo =
                            SymptomData.getBadgeSymptomInfoById(id);
                    
                    Symptom symptom = isBadgeSymptomAlreadyExist(targetSymptomSettings, resourceKindKey,
                            badgeSymptomInfo.getfirst().getBadge(), badgeSymptomInfo.getsecond());
                    
                    // A matching badge symptom is updated in place through applyPackageEntry
                    // instead of being added a second time.
                    if (symptom != null) {
                        symptom.applyPackageEntry(entry.getValue());
                    } else {
                        // An entry that is already a Symptom is added as is; a plain SymptomData
                        // becomes a Symptom with its id, state, override flag and threshold, and a
                        // SymptomMetricTrigger on the badge metric key derived from the symptom
                        // id.
                        SymptomData symptomData = (SymptomData) entry.getValue();
                        if (symptomData instanceof Symptom) {
                            uncommittedPackageEntries.add((Symptom)symptomData);
                        } else {
                            // create a Symptom from SymptomData
                            uncommittedPackageEntries.add(new Symptom(symptomData.getId(), 
                                    symptomData.getState(), symptomData.isOverrideThreshold(), 
                                    symptomData.getThreshold(), null,
                                    new SymptomMetricTrigger(MetricKey.parseMetricKey(
                                            SymptomData.getBadgeSymptomInfoById(symptomData.getId()).getfirst().getBadge().
                                            getMetricKey()))));
                        }
                    }
                }
            }
            
            // New symptoms are gathered during the scan and added afterwards; the target element
            // for the kind is created on first need.
            if (!uncommittedPackageEntries.isEmpty()) {
                for (Symptom packageEntry : uncommittedPackageEntries) {
                    // add the new badge symptom to target settings
                    PackageElement targetSymptomElement = targetSymptomSettings.getSettings().get(resourceKindKey);
                    if (targetSymptomElement == null) {
                        targetSymptomElement = new PackageElement();
                        targetSymptomSettings.addOrUpdatePackageElement(resourceKindKey, targetSymptomElement);
                    }
                    targetSymptomElement.addOrUpdatePackageEntry(packageEntry);
                }
            }
        }
    }

    /**
     * Returns the first Symptom in the kind's element whose metric attribute matches the badge
     * metric ignoring case and whose cached symptom definition has the given severity, or null.
     * Entries with no metric key or no cached definition never match.
     */
    private Symptom isBadgeSymptomAlreadyExist(PackageSettings symptomSettings, ResourceKindKey resourceKindKey, 
            Badge badge, EventConstants.AlertCriticalityEnum severity) {
        PackageElement symptomElement = symptomSettings.getSettings().get(resourceKindKey);
        if (symptomElement == null) {
            return null;
        }
        String badgeMetricKey = badge.getMetricKey().toLowerCase();
        for (PackageEntry packageEntry : symptomElement.getSettings().values()) {
            Symptom symptom = (Symptom) packageEntry;
            MetricKey metricKey = symptom.getMetricKey();
            if (metricKey != null && badgeMetricKey.equals(metricKey.getAttribute().toLowerCase())) {
                SymptomDefinitionInfo symptomDefinitionInfo =
                        symptomDefinitionCache.getSymptomDefinitionInfo(packageEntry.getId());
                if (symptomDefinitionInfo != null) {
                    EventConstants.AlertCriticalityEnum targetSeverity =
                            symptomDefinitionInfo.getSymptomDefinition().getSeverity();
                    if (targetSeverity == severity)
                    return symptom;
                }
            }
        }
        return null;
    }

    /**
     * Reports the automation state of an alert definition's ProblemData entry in the policy's
     * PROBLEM package settings. The requested resource kind is searched first; if it lacks the
     * entry, every other kind is tried and the first hit, in the map's iteration order, decides.
     * Returns null when the policy is missing or no kind holds a ProblemData under that id.
     */
    @Override
    public Boolean isAlertAutomationStateEnabled(UUID policyId, ResourceKindKey resourceKindKey,
            String alertDefinitionId) {
        Policy policy = policyRetriever.getPolicy(policyId);
        if (policy == null) {
            // policy doesn't exist
            logger.warn("Policy cache doesn't contain policy with id: " + policyId);
            return null;
        }
        Map<ResourceKindKey, PackageElement> problemSettings =
                ((PackageSettings) policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY)
                        .get(PolicyElementType.PROBLEM)).getSettings();

        //search for alert def id in the package element of the requested resource kind
        PackageElement packageElement = problemSettings.get(resourceKindKey);
        if (packageElement != null) {
            PackageEntry problemDataEntry = packageElement.getSettings().get(alertDefinitionId);
            if (problemDataEntry instanceof ProblemData) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format(
                            "Alert definition id: %s found in policy settings id: %s for resource kind %s",
                            alertDefinitionId, policyId, resourceKindKey));
                }
                return ((ProblemData) problemDataEntry).getAutomationState().isEnabled();
            } 
        }

        //search for alert def id in all other resource kind packages
        for (Map.Entry<ResourceKindKey, PackageElement> entry : problemSettings.entrySet()) {
            // Skips the kind already searched above; Objects.equals also handles a null
            // resourceKindKey.
            if (Objects.equals(entry.getKey(), resourceKindKey)) {
                continue;
            }
            packageElement = entry.getValue();
            if (packageElement != null) {
                PackageEntry problemDataEntry = packageElement.getSettings().get(alertDefinitionId);
                if (problemDataEntry instanceof ProblemData) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format(
                                "Alert definition id: %s found in policy settings id: %s for resource kind: %s, provided resource kind: %s",
                                alertDefinitionId, policyId, entry.getKey(), resourceKindKey));
                    }
                    return ((ProblemData) problemDataEntry).getAutomationState().isEnabled();
                }
            }
        }

        return null;
    }

    /**
     * Returns true when the policy, the kind's PROBLEM element or its settings are missing; true
     * when any entry whose alert definition is of the compliance problem subtype is in state
     * INHERITED_ENABLED, MANUAL_ENABLED or REFERENCE_ENABLED; and true when no such compliance
     * entry exists. Only when compliance entries exist and none is in one of those states is the
     * result false.
     */
    @Override
    public boolean areComplianceAlertsEnabled(UUID policyId, ResourceKindKey resourceKindKey) {
        logger.debug("Get areComplianceAlertsEnabled, id=" + policyId+ ", resourceKindKey=" + resourceKindKey.toString());

        boolean complianceAlertExists = false;
        // get policy from cache
        Policy policy = policyRetriever.getPolicy(policyId);
        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            // default enable
            return true;
        }

        PackageSettings packageSettings = (PackageSettings)(policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY)).get(PolicyElementType.PROBLEM);
        PackageElement packageElement = packageSettings.getSettings().get(resourceKindKey);
        if (packageElement == null) {
            // default enable
            return true;
        }
        Map<String, PackageEntry> packageElementSettings = packageElement.getSettings();
        if (null == packageElementSettings) {
            // default enable
            return true;
        }
        // Entries whose evaluation plan or alert definition is missing from the alert definition
        // cache are logged and skipped, so they count neither as compliance alerts nor as enabled.
        for (Map.Entry<String, PackageEntry> entry : packageElementSettings.entrySet()) {
            AlertEvaluationPlanData alertEvalPlanData = alertDefinitionCache.getEvalPlan(entry.getKey());
            if (alertEvalPlanData == null) {
                logger.warn("alertEvalPlanData is null for alert definition key="  + entry.getKey());
                continue;
            }
            AlertDefinitionData alertDefinition = alertEvalPlanData.getAlertDefinition();
            if (alertDefinition == null) {
                logger.warn("alertDef is null for alert definition key=" +  entry.getKey());
                continue;
            }
            if (((AlertDefinition) (Object) alertDefinition).getAlertSubType() == CommonConstants.AlertSubtypeEnum.ALERT_SUBTYPE_COMPLIANCE_PROBLEM.getSubtype()) {
                complianceAlertExists = true;
                ObjectState state = entry.getValue().getState();
                if (state == ObjectState.INHERITED_ENABLED || state == ObjectState.MANUAL_ENABLED || state == ObjectState.REFERENCE_ENABLED) {
                    return true;
                }
            }
        }

        // Example: compliance entries in states MANUAL_DISABLED and INHERITED_ENABLED return true
        // when the enabled one is reached; with only the disabled one, the loop ends with
        // complianceAlertExists true and the result is false.
        return !complianceAlertExists;
    }
    
}
