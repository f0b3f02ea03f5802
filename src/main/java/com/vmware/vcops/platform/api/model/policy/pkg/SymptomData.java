package com.vmware.vcops.platform.api.model.policy.pkg;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.Pair;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * A symptom definition in the symptom package, with the threshold the policy sets in place of the
 * definition's own when overrideThreshold is on.
 * <p>
 * Badge symptoms (the policy's thresholds of a badge of one resource kind at one criticality) have
 * no definition of their own; their id carries the resource kind, the badge and the criticality:
 * {@code BadgeSymptom#adapterKind#resourceKind#BADGE#CRITICALITY}.
 */
public class SymptomData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    private static final String BADGE_SYMPTOM_PREFIX = "BadgeSymptom#";

    private boolean overrideThreshold;
    private SymptomThreshold threshold;

    public SymptomData(String id, ObjectState state, boolean overrideThreshold, SymptomThreshold threshold) {
        super(id, state);
        this.overrideThreshold = overrideThreshold;
        this.threshold = threshold;
    }

    public boolean isOverrideThreshold() {
        return overrideThreshold;
    }

    public SymptomThreshold getThreshold() {
        return threshold;
    }

    @Override
    public void applyPackageEntry(PackageEntry dataEntry) {
        super.applyPackageEntry(dataEntry);
        if (dataEntry instanceof SymptomData) {
            SymptomData data = (SymptomData) dataEntry;
            overrideThreshold = data.overrideThreshold;
            if (data.overrideThreshold) {
                threshold = data.threshold;
            }
        }
    }

    public static boolean isBadgeSymptom(String id) {
        return id != null && id.startsWith(BADGE_SYMPTOM_PREFIX);
    }

    /**
     * The resource kind, badge and criticality that a badge symptom id names.
     *
     * @throws IllegalArgumentException when the id is not a badge symptom id
     */
    public static Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> getBadgeSymptomInfoById(String id) {
        String[] tokens = isBadgeSymptom(id) ? id.substring(BADGE_SYMPTOM_PREFIX.length()).split("#") : new String[0];
        if (tokens.length != 4) {
            throw new IllegalArgumentException("Not a badge symptom id: " + id);
        }
        ResourceKindBadge resourceKindBadge = new ResourceKindBadge(new ResourceKindKey(tokens[0], tokens[1]),
                Badge.valueOf(tokens[2]));
        return new Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum>(resourceKindBadge,
                EventConstants.AlertCriticalityEnum.valueOf(tokens[3]));
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        SymptomData other = (SymptomData) obj;
        return overrideThreshold == other.overrideThreshold
                && (threshold == null ? other.threshold == null : threshold.equals(other.threshold));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
