/*
 * Collects the resolved member set of each custom group, keyed by group UUID, in the entries map
 * inherited from KeyedResult.
 */
package com.vmware.vcops.platform.common.customgroup;

import com.vmware.vcops.platform.api.model.common.result.KeyedResult;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resolved members of custom groups, by group UUID.
 */
public class GroupsMembershipResolveResult extends KeyedResult<UUID, Set<UUID>> {

    private static final long serialVersionUID = -2087435125394402893L;

    public void addGroupMembership(UUID groupUuid, Set<UUID> members) {
        // A second call for the same group replaces its earlier members rather than adding to
        // them.
        entries.put(groupUuid, members);
    }

    public Map<UUID, Set<UUID>> getGroupMemberships() {
        return entries;
    }
}
