/*
 * Extends the base package search with filters for problem rows: automation states, criticalities
 * and impacted badge keys.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.vcops.platform.api.model.policy.ObjectState;

import java.util.Set;

public class ProblemSearchParam extends PackageSearchParam {

    private static final long serialVersionUID = 1L;

    private Set<ObjectState> automationStates;
    private Set<AlertCriticalityEnum> criticalities;
    /** The keys of the impacted badges. */
    private Set<String> badges;

    public Set<ObjectState> getAutomationStates() {
        return automationStates;
    }

    public Set<AlertCriticalityEnum> getCriticalities() {
        return criticalities;
    }

    /**
     * Returns the field itself, not a copy, so a change made through it changes this filter.
     */
    public Set<String> getBadges() {
        return badges;
    }
}
