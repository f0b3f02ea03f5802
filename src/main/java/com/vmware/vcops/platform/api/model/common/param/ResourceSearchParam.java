package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Criteria of a resource search; each add narrows the search, and an empty criterion does not
 * filter. fieldsToFetch names the parts of each resource to return (all when empty).
 */
public class ResourceSearchParam implements Serializable {

    private static final long serialVersionUID = -7024163364211529468L;

    public enum SelectiveFieldsEnum {
        RESOURCE_KEY
    }

    /**
     * Badge states to match; a missing badge counts as UNKNOWN.
     */
    public static class BadgeStates extends HashSet<BadgeState> {

        private static final long serialVersionUID = -2878025926408356201L;
    }

    public final Set<String> adapterKinds = new HashSet<String>();

    public final Set<String> resourceKinds = new HashSet<String>();

    public final Set<CommonConstants.ResourceStateEnum> resourceStates = new HashSet<CommonConstants.ResourceStateEnum>();

    public final Set<CommonConstants.ResourceKindType> resourceTypes = new HashSet<CommonConstants.ResourceKindType>();

    public final Set<SelectiveFieldsEnum> fieldsToFetch = new HashSet<SelectiveFieldsEnum>();

    /**
     * Resources up to parentDepth levels below these parents, the parents too when
     * parentsIncluded.
     */
    public final Set<UUID> parentResources = new HashSet<UUID>();

    public int parentDepth;

    public boolean parentsIncluded;

    public void addAdapterKinds(Collection<String> kinds) {
        adapterKinds.addAll(kinds);
    }

    public void addResourceKinds(Collection<String> kinds) {
        resourceKinds.addAll(kinds);
    }

    public void addResourceState(CommonConstants.ResourceStateEnum state) {
        resourceStates.add(state);
    }

    public void addResourceType(CommonConstants.ResourceKindType type) {
        resourceTypes.add(type);
    }

    public void addFieldToFetch(SelectiveFieldsEnum field) {
        fieldsToFetch.add(field);
    }

    public void addParentResources(Set<UUID> parents, int depth, boolean isSelfIncluding) {
        parentResources.addAll(parents);
        parentDepth = depth;
        parentsIncluded = isSelfIncluding;
    }
}
