/*
 * Policy cache listener that posts change events to the partitioned assignment cache. Content
 * changes to problem or symptom elements become a PolicyChange carrying only the changed policy
 * ids. Changes in the effective resource policy become a PolicyAssignmentChange carrying the
 * affected resource ids. Group policy changes are neither monitored nor handled.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateListener;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyChangeListener implements IPolicyCacheUpdateListener {
    private static final Logger logger = LoggerFactory.getLogger(PolicyChangeListener.class);

    @Override
    public void policyCacheContentChanged(
            Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update,
            UUID updateId) {
        // Null or empty updates post nothing; only the policy ids (the map keys) are forwarded and
        // the per-element contents are dropped.
        if(update != null && !update.isEmpty()) {
            logger.info("policy changes: " + update.keySet());
            AlertSymptomAssignmentPartitionedCache.getInstance().postPolicyChangeEvent(new PolicyChange(update.keySet()));
        }
    }

    @Override
    public void effectiveGroupPolicyChanged(boolean isDefaultPolicyChanged) {
    }

    @Override
    public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter() {
        // Exactly two entries are added, which matches the initial capacity.
        Map<PolicyElementType, Set<ResourceKindKey>> filter = new HashMap<PolicyElementType, Set<ResourceKindKey>>(2);

        // listen to all problem/symptom changes
        filter.put(PolicyElementType.PROBLEM, new HashSet<ResourceKindKey>());
        filter.put(PolicyElementType.SYMPTOM, new HashSet<ResourceKindKey>());
        return filter;
    }

    @Override
    public boolean monitorEffectiveGroupPolicy() {
        // Group policy changes are not monitored, so the empty callback above has nothing to do.
        return false;
    }

    @Override
    public String getName() {
        return "PolicyChangeListener";
    }

    @Override
    public boolean monitorEffectiveResourcePolicyChange() {
        // Enables the effectiveResourcePolicyChanged callback below.
        return true;
    }

    @Override
    public void effectiveResourcePolicyChanged(Set<Integer> change,
            UUID updateId) {
        // The set is passed straight through; a null set throws a NullPointerException when
        // PolicyAssignmentChange copies it.
        AlertSymptomAssignmentPartitionedCache.getInstance().postPolicyAssignmentChangeEvent(new PolicyAssignmentChange(change));
    }
}
