package com.vmware.vcops.platform.common.customgroup;

import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * The custom groups whose members are to be resolved together, each with its explicitly included
 * resources and its rule groups.
 */
public class GroupMembershipResolveInfos implements Serializable {

    private static final long serialVersionUID = -5520813419437716244L;

    /**
     * One custom group: its members are its included resources that are active plus the resources
     * its rule groups match.
     */
    public static class GroupMembershipResolveInfo implements Serializable {

        private static final long serialVersionUID = 1853395517207616452L;

        public final UUID groupUuid;
        public final Set<UUID> includedResources;
        public final Collection<RuleGroup> ruleGroups;

        public GroupMembershipResolveInfo(UUID groupUuid, Set<UUID> includedResources, Collection<RuleGroup> ruleGroups) {
            this.groupUuid = groupUuid;
            this.includedResources = includedResources;
            this.ruleGroups = ruleGroups;
        }
    }

    private final Collection<GroupMembershipResolveInfo> membershipResolveInfos;

    public GroupMembershipResolveInfos(Collection<GroupMembershipResolveInfo> membershipResolveInfos) {
        this.membershipResolveInfos = new ArrayList<GroupMembershipResolveInfo>(membershipResolveInfos);
    }

    public Collection<GroupMembershipResolveInfo> getMembershipResolveInfos() {
        return membershipResolveInfos;
    }
}
