package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Finds the winning non-default policy per group; a lower priority value wins.
 */
public class GroupPolicyResolver
{
    private static final Logger logger = Logger.getLogger(GroupPolicyResolver.class);

    /**
     * Return true, if the policy assignment to group is changed between two collections of policies.
     *
     * @param oldPolicies
     * @param newPolicies
     */
    public boolean isEffectiveGroupPolicyChanged(Collection<Policy> oldPolicies, Collection<Policy> newPolicies)
    {
        // Construct a snapshot of old policy assignment.
        Map<UUID, GroupPolicyInfo> oldGroupPolicyInfos = computeEffectiveGroupPolicy(oldPolicies);
        logger.info("Old policy set group count=" + oldGroupPolicyInfos.size());

        // Compute policy assignment in the new policy set
        Map<UUID, GroupPolicyInfo> newGroupPolicyInfos = computeEffectiveGroupPolicy(newPolicies);
        logger.info("New policy set group count=" + newGroupPolicyInfos.size());

        // Has the policy assignment changed?
        return !oldGroupPolicyInfos.equals(newGroupPolicyInfos);
    }

    /**
     * Compute the winner policy assignment per group.
     * NOTE! The function computes effective group policy for only those groups which are related to a non-default,
     * effective policy assignment.
     *
     * @param policies Policies to compute effective group policy assignment.
     *
     * @return Map of effective group policy assignment
     */
    public Map<UUID, GroupPolicyInfo> computeEffectiveGroupPolicy(Collection<Policy> policies)
    {
        // Groups reached only by the default policy never appear in the result.
        Map<UUID, GroupPolicyInfo> groupPolicyInfos = new HashMap<>();
        for (Policy policy : policies)
        {
            if (policy.isDefaultPolicy())
            {
                // Skip default policy in this step. We need effective group policy info
                // only for those resources which are assigned to non-default policy.
                continue;
            }
            UUID policyId = policy.getId();
            long priority = policy.getPriority();
            // Iterate through the groups to which this policy is assigned
            // and compute the winner policy for them.
            Set<UUID> groupIds = policy.getGroupIds();
            // getGroupIds() must not return null, or the loop throws.
            for (UUID groupId : groupIds)
            {
                GroupPolicyInfo groupPolicyInfo = groupPolicyInfos.get(groupId);
                if (groupPolicyInfo == null)
                {
                    groupPolicyInfo = new GroupPolicyInfo(groupId, policyId, priority);
                    groupPolicyInfos.put(groupId, groupPolicyInfo);
                }
                else
                {
                    // Priorities 5 then 2 leave 2 as the winner. On equal priority the first
                    // policy seen keeps the group, so ties depend on collection order.
                    if (priority < groupPolicyInfo.getPriority())
                    {
                        // The current policy has higher precedence.
                        groupPolicyInfo.setPolicyId(policyId);
                        groupPolicyInfo.setPriority(priority);
                    }
                }
            }
        }
        return groupPolicyInfos;
    }
}
