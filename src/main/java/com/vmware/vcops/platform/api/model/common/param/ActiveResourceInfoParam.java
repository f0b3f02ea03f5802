package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.vm.VMConstants.BadgeMetricEnum;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * Asks which active resources pass a filter, and what to report about them.
 */
public class ActiveResourceInfoParam implements Serializable {

    private static final long serialVersionUID = 8812731053651392216L;

    private final ActiveResourceFilter filter;

    private final ActiveResourceInfoRequest request;

    public ActiveResourceInfoParam(ActiveResourceFilter filter, ActiveResourceInfoRequest request) {
        this.filter = filter;
        this.request = request;
    }

    public ActiveResourceFilter getFilter() {
        return filter;
    }

    public ActiveResourceInfoRequest getRequest() {
        return request;
    }

    /**
     * The resources to look at: the given ones, else the relatives of the ancestors, else those
     * of the kinds; then only those whose badge is in the given state.
     */
    public static class ActiveResourceFilter implements Serializable {

        private static final long serialVersionUID = -3305964150129873413L;

        private final Set<UUID> resourceFilter;

        private Set<UUID> ancestorFilter;

        private Set<ResourceKindKey> resourceKindFilter;

        private BadgeMetricState badgeMetricStateFilter;

        public ActiveResourceFilter(Set<UUID> resourceFilter) {
            this.resourceFilter = resourceFilter;
        }

        public ActiveResourceFilter(Set<UUID> ancestorFilter, Set<ResourceKindKey> resourceKindFilter) {
            this.resourceFilter = null;
            this.ancestorFilter = ancestorFilter;
            this.resourceKindFilter = resourceKindFilter;
        }

        public Set<UUID> getResourceFilter() {
            return resourceFilter;
        }

        public Set<UUID> getAncestorFilter() {
            return ancestorFilter;
        }

        public Set<ResourceKindKey> getResourceKindFilter() {
            return resourceKindFilter;
        }

        public BadgeMetricState getBadgeMetricStateFilter() {
            return badgeMetricStateFilter;
        }

        public void setBadgeMetricStateFilter(BadgeMetricState badgeMetricStateFilter) {
            this.badgeMetricStateFilter = badgeMetricStateFilter;
        }
    }

    /**
     * What to report: counts by kind, the resource ids, counts by badge state and the top N
     * resources by alert count.
     */
    public static class ActiveResourceInfoRequest implements Serializable {

        private static final long serialVersionUID = 6019287355360791728L;

        private final boolean req_ResCountByKind;

        private final boolean req_ResourceIds;

        private final boolean req_ResCountByBadgeCriticality;

        private final int topNResByAlertCountLimit;

        private final boolean topNSortAcceding;

        public ActiveResourceInfoRequest(boolean req_ResCountByKind, boolean req_ResourceIds,
                boolean req_ResCountByBadgeCriticality, int topNResByAlertCountLimit, boolean topNSortAcceding) {
            this.req_ResCountByKind = req_ResCountByKind;
            this.req_ResourceIds = req_ResourceIds;
            this.req_ResCountByBadgeCriticality = req_ResCountByBadgeCriticality;
            this.topNResByAlertCountLimit = topNResByAlertCountLimit;
            this.topNSortAcceding = topNSortAcceding;
        }

        public boolean isReq_ResCountByKind() {
            return req_ResCountByKind;
        }

        public boolean isReq_ResourceIds() {
            return req_ResourceIds;
        }

        public boolean isReq_ResCountByBadgeCriticality() {
            return req_ResCountByBadgeCriticality;
        }

        /**
         * The top N by alert count is asked for when its limit is above 0.
         */
        public boolean isReq_TopNResByAlertCountLimit() {
            return topNResByAlertCountLimit > 0;
        }

        public int getTopNResByAlertCountLimit() {
            return topNResByAlertCountLimit;
        }

        public boolean isTopNSortAcceding() {
            return topNSortAcceding;
        }
    }

    /**
     * A badge and the state it must be in; a null state takes any state and counts all the
     * badge's alerts.
     */
    public static class BadgeMetricState implements Serializable {

        private static final long serialVersionUID = -1052683302671906247L;

        public final BadgeMetricEnum badge;

        public final BadgeState badgeState;

        public BadgeMetricState(BadgeMetricEnum badge, BadgeState badgeState) {
            this.badge = badge;
            this.badgeState = badgeState;
        }

        /**
         * The alert criticality level that puts a badge in the state.
         */
        public static int badgeStateToAlertCriticality(BadgeState badgeState) {
            switch (badgeState) {
            case CRITICAL:
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel();
            case IMMEDIATE:
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel();
            case WARNING:
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel();
            case NORMAL:
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO.getLevel();
            default:
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE.getLevel();
            }
        }
    }
}
