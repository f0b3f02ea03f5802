/*
 * Builds one RuleGroupsResolveResult per shard, each holding one group's members for one rule, and
 * merges them into a single result. Members of the same group and rule are unioned across shards,
 * while different rules of a group stay apart. A plain PlatformResult given to merge leaves the
 * groups untouched, and the merged result still reports full success.
 */
package com.vmware.vcops.analytics.customgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.analytics.customgroup.RuleGroupsResolveResult.RuleGroupResult;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Members of custom groups resolved on each shard, merged into one answer. */
class RuleGroupsResolveResultTest {

    /**
     * Two rule groups that differ only in resource kind; the second argument is null for both.
     */
    private static final RuleGroup VMS = new RuleGroup(new ResourceKindKey("VMWARE", "VirtualMachine"), null);
    private static final RuleGroup HOSTS = new RuleGroup(new ResourceKindKey("VMWARE", "HostSystem"), null);

    /**
     * Wraps one rule's member set in a RuleGroupResult and files it under the group id, as a
     * single shard would report it.
     */
    private static RuleGroupsResolveResult shard(UUID group, RuleGroup rule, UUID... members) {
        RuleGroupResult ruleResult = new RuleGroupResult();
        ruleResult.addResult(rule, new HashSet<>(Arrays.asList(members)));
        RuleGroupsResolveResult result = new RuleGroupsResolveResult();
        result.addRuleGroupResult(group, ruleResult);
        return result;
    }

    @Test
    void shardAnswersAreMergedPerGroupAndRule() {
        UUID group = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        UUID vm1 = UUID.randomUUID(), vm2 = UUID.randomUUID(), host = UUID.randomUUID();
        RuleGroupsResolveResult merged = new RuleGroupsResolveResult();
        // A fresh result has no group set at all: null, not an empty set.
        assertNull(merged.getGroupsUuids());
        merged.merge(shard(group, VMS, vm1));
        // A second shard for the same group and rule: its vm2 joins vm1 instead of replacing it.
        merged.merge(shard(group, VMS, vm2));
        merged.merge(shard(group, HOSTS, host));
        // vm2 also lies under another group, and that group's result must not leak into the first.
        merged.merge(shard(other, VMS, vm2));
        // a result of another kind is left out
        merged.merge(new PlatformResult("elsewhere", null));

        assertEquals(new HashSet<>(Arrays.asList(group, other)), merged.getGroupsUuids());
        assertEquals(new HashSet<>(Arrays.asList(vm1, vm2)), merged.getRuleGroupResults(group).getResult(VMS));
        assertEquals(new HashSet<>(Arrays.asList(host)), merged.getRuleGroupResults(group).getResult(HOSTS));
        assertEquals(new HashSet<>(Arrays.asList(vm2)), merged.getRuleGroupResults(other).getResult(VMS));
        assertTrue(merged.isSucceededCompletely());
    }
}
