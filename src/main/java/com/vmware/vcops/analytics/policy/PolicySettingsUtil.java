/*
 * Merges uncommitted local changes into a deep copy of a policy's settings, keyed first by
 * resource kind and then by element type. mergeUnCommittedSettings fetches the policy through the
 * IPolicyRetriever and picks a parent policy to merge against. It then runs the package merge
 * before the non-package merge; the second step strips the package resource kind from the change
 * map, so this order matters. A null entry in the change map means removal, or, on a cache merge,
 * restoring the parent's copy. The static helpers read and write the same two-level settings map.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PolicySettingsUtil {
    private static final Logger logger = Logger.getLogger(PolicySettingsUtil.class);
    /**
     * Supplies policies and helper policies to mergeUnCommittedSettings; set once in the
     * constructor.
     */
    IPolicyRetriever policyRetriever;

    public  PolicySettingsUtil(IPolicyRetriever policyRetriever) {
        this.policyRetriever = policyRetriever;
    }

    /**
     * Creates the inner map for a resource kind on first use; an element already stored for the
     * same type is replaced.
     */
    protected static void addPolicyElementToSettings(
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings, ResourceKindKey resourceKindKey,
            PolicyElementType policyElementType, PolicyElementBase policyElement) {
        Map<PolicyElementType, PolicyElementBase> policyElementMap = settings.get(resourceKindKey);
        if (policyElementMap == null) {
            policyElementMap = new HashMap<PolicyElementType, PolicyElementBase>();
            settings.put(resourceKindKey, policyElementMap);
        }
        policyElementMap.put(policyElementType, policyElement);
    }

    /**
     * Returns null when either the resource kind or the element type is absent.
     */
    protected static PolicyElementBase getPolicyElementFromSettings(
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings, ResourceKindKey resourceKindKey,
            PolicyElementType policyElementType) {
        Map<PolicyElementType, PolicyElementBase> policyElementMap = settings.get(resourceKindKey);
        PolicyElementBase policyElement = null;
        if (policyElementMap != null) {
            policyElement = policyElementMap.get(policyElementType);
        }
        return policyElement;
    }

    protected static PackageElement getPackageElementFromPkgMap(Map<PolicyElementType, PolicyElementBase> pkgMap,
            PolicyElementType policyElementType, ResourceKindKey resourceKindKey) {
        // Values in a package map are cast to PackageSettings; the result is null when the element
        // type is absent.
        PackageSettings packageSettings = (PackageSettings) pkgMap.get(policyElementType);
        if (packageSettings != null) {
            return packageSettings.getPackageElement(resourceKindKey);
        }
        return null;
    }

    /**
     * Merges only the package resource kind. Each uncommitted PackageSettings is merged into the
     * target's setting of the same element type, with the parent's setting passed alongside.
     */
    private static void mergePackageSettings(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> target,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> parent,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommitted, boolean isCreate) {
        Map<PolicyElementType, PolicyElementBase> targetPkgSettings = target.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        Map<PolicyElementType, PolicyElementBase> parentPkgSettings = parent.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        // On create, the target's package settings are converted by convertToInheritedStates
        // before any change is merged into them.
        if (isCreate) {
            PackageSettingsPolicyResolver.convertToInheritedStates(targetPkgSettings);
        }
        // Without uncommitted package changes, the target stays as converted, or unchanged when
        // not creating.
        if (unCommitted != null && unCommitted.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY) != null) {
            Map<PolicyElementType, PolicyElementBase> unCommittedPkgSettings = unCommitted
                    .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            for (Entry<PolicyElementType, PolicyElementBase> entry : unCommittedPkgSettings.entrySet()) {
                PolicyElementType policyElementType = entry.getKey();
                PackageSettings unCommittedPkgSetting = (PackageSettings) entry.getValue();
                // Null entries are logged and skipped, so they never remove a package setting.
                if (unCommittedPkgSetting == null) {
                    logger.info("unCommittedPackageSetting is null");
                    continue;
                }
                PackageSettings targetPkgSetting = (PackageSettings) targetPkgSettings.get(policyElementType);
                // The parent's setting is null when the parent lacks that element type; it is
                // passed on to mergePackageSettings as is.
                PackageSettings parentPkgSetting = (PackageSettings) parentPkgSettings.get(policyElementType);
                targetPkgSetting.mergePackageSettings(unCommittedPkgSetting, parentPkgSetting);
            }
        }
    }

    /**
     * Applies per-kind changes to target. A null inner map clears the whole kind, a null element
     * clears one element, and a non-null element replaces the target's element.
     */
    private static void mergeNonPackageSettings(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> target,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> parent,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommitted, boolean isCacheMerge) {
        // Package settings belong to mergePackageSettings, so the package kind is dropped here;
        // this mutates the caller's change map.
        unCommitted.remove(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        for (Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> entry : unCommitted.entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            Map<PolicyElementType, PolicyElementBase> uncommittedPolicyElementMap = entry.getValue();
            // Null when the parent has no settings for this kind, which rules out restoring below.
            Map<PolicyElementType, PolicyElementBase> parentPolicyElementMap = parent.get(resourceKindKey);
            if (uncommittedPolicyElementMap == null) {
                // Example: kind K mapped to null removes K from target; on a cache merge where the
                // parent has K, target instead gets a deep copy of the parent's K.
                if (!isCacheMerge || parentPolicyElementMap == null) {
                    target.remove(resourceKindKey);
                } else {
                    // On a cache merge, restore the parent's settings for this resource kind.
                    target.put(resourceKindKey, CopyUtil.deepCopy(parentPolicyElementMap));
                }
                continue;
            }
            Map<PolicyElementType, PolicyElementBase> targetPolicyElementMap = target.get(resourceKindKey);
            // A kind new to target gets an empty inner map so its elements can be added.
            if (targetPolicyElementMap == null) {
                targetPolicyElementMap = new HashMap<PolicyElementType, PolicyElementBase>();
                target.put(resourceKindKey, targetPolicyElementMap);
            }
            for (Entry<PolicyElementType, PolicyElementBase> uncommittedPolicyElementMapEntry : uncommittedPolicyElementMap
                    .entrySet()) {
                PolicyElementType policyElementType = uncommittedPolicyElementMapEntry.getKey();
                PolicyElementBase uncommittedPolicyElementBase = uncommittedPolicyElementMapEntry.getValue();
                // A null element means delete, unless a cache merge can restore the parent's
                // element of that type.
                if (uncommittedPolicyElementBase == null) {
                    boolean remove = true;
                    if (isCacheMerge) {
                        PolicyElementBase parentPolicyElementBase = null;
                        if (parentPolicyElementMap != null) {
                            parentPolicyElementBase = parentPolicyElementMap.get(policyElementType);
                        }

                        // On a cache merge, restore the parent's element instead of removing it.
                        if (parentPolicyElementBase != null) {
                            targetPolicyElementMap.put(policyElementType,
                                    CopyUtil.deepCopy(parentPolicyElementBase));
                            remove = false;
                        }
                    }
                    if (remove) {
                        targetPolicyElementMap.remove(policyElementType);
                    }
                } else {
                    // Non-null uncommitted elements are stored as they are, not copied, so target
                    // shares them with the change map.
                    targetPolicyElementMap.put(policyElementType, uncommittedPolicyElementBase);
                }
            }
            // A kind whose elements were all removed is dropped from target entirely.
            if (targetPolicyElementMap.isEmpty()) {
                target.remove(resourceKindKey);
            }
        }
    }

    /**
     * Returns null when the policy is not found, and the looked-up policy untouched when neither
     * merge flag is set. Otherwise it returns a merged deep copy if a parent policy was chosen, or
     * else the looked-up policy itself.
     */
    protected Policy mergeUnCommittedSettings(UUID policyId, boolean isHelperPolicy,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange,
            boolean mergeNonPackageSettings, boolean mergePackageSettings, boolean isCacheMerge, boolean isCreate) {
        // isHelperPolicy picks the raw helper entry instead of the resolved policy from getPolicy.
        Policy policy = isHelperPolicy ? policyRetriever.getHelperPolicy(policyId) : policyRetriever
                .getPolicy(policyId);
        if (policy == null) {
            logger.info("Policy not found in cache, policyId=" + policyId);
            return null;
        }
        if (!mergeNonPackageSettings && !mergePackageSettings) {
            return policy;
        }

        // Work on a copy so the cached policy is not modified.
        Policy parentPolicy = null;
        // On create, the copy serves as its own parent. Package merging alone triggers the copy,
        // because mergePackageSettings accepts a null change map.
        if (isCreate) {
            if (mergePackageSettings || unCommittedLocalChange != null) {
                policy = CopyUtil.deepCopy(policy);
                parentPolicy = policy;
            }
        } else {
            // When not creating, nothing is copied or merged without local changes.
            if (unCommittedLocalChange != null) {
                policy = CopyUtil.deepCopy(policy);
                UUID parentPolicyId = policy.getParentPolicyId();
                if (parentPolicyId != null) {
                    // The parent may resolve to null for an unknown id, which leaves parentPolicy
                    // null and skips both merges.
                    parentPolicy = policyRetriever.getPolicy(parentPolicyId);
                } else {// No parent: merge against the policy itself.
                    parentPolicy = policy;
                }
            }
        }

        // parentPolicy stays null when no copy was made, so both merges are skipped and the
        // uncopied policy is returned.
        if (parentPolicy != null) {
            if (mergePackageSettings) {
                // Must run before the non-package merge, which removes the package kind from
                // unCommittedLocalChange.
                mergePackageSettings(policy.getSettings(), parentPolicy.getSettings(), unCommittedLocalChange, isCreate);
            }
            // The non-package merge needs a change map, since it iterates and mutates
            // unCommittedLocalChange.
            if (mergeNonPackageSettings && unCommittedLocalChange != null) {
                mergeNonPackageSettings(policy.getSettings(), parentPolicy.getSettings(), unCommittedLocalChange,
                        isCacheMerge);
            }
        }
        return policy;
    }
}
