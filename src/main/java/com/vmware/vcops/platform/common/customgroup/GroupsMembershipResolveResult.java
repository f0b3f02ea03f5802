package com.vmware.vcops.platform.common.customgroup;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resolved members of custom groups, by group UUID.
 */
public class GroupsMembershipResolveResult extends PlatformResult {

    private static final long serialVersionUID = -2087435125394402893L;

    private final Map<UUID, Set<UUID>> groupMemberships = new HashMap<UUID, Set<UUID>>();

    public void addGroupMembership(UUID groupUuid, Set<UUID> members) {
        groupMemberships.put(groupUuid, members);
    }

    public Map<UUID, Set<UUID>> getGroupMemberships() {
        return groupMemberships;
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        if (other instanceof GroupsMembershipResolveResult && other != this) {
            groupMemberships.putAll(((GroupsMembershipResolveResult) other).groupMemberships);
        }
    }
}
