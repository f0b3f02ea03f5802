/*
 * Collects per-member facts about active resources: counts per resource kind and per badge state,
 * a set of resource ids, and a list of resources ranked by alert count. Counts go through the add
 * helper. When a key is missing the helper stores the added amount, and otherwise it stores the
 * sum. merge uses the same helpers, so counts sum the same way whether they arrive one by one or
 * as a partial result. The ranked list is re-sorted and cut to topNLimit after every insert, so it
 * never grows past that limit.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the members found about their active resources: counts by kind and by badge state, the
 * resource ids, and the top N resources by alert count (kept sorted and cut to N as they come).
 */
public class ActiveResourceInfoResult extends PlatformResult {

    private static final long serialVersionUID = -8944913307405227640L;

    private final Map<ResourceKindKey, Integer> resourceCountByKind = new HashMap<ResourceKindKey, Integer>();

    private final Map<BadgeState, Integer> resourceCountByBadgeState = new HashMap<BadgeState, Integer>();

    private final Set<UUID> resourceIds = new HashSet<UUID>();

    private final List<ResourceAlertCount> topNResByAlertCount = new ArrayList<ResourceAlertCount>();

    /**
     * Maximum length of the ranked list. The error constructors leave it 0, so on such a result
     * every inserted alert count is trimmed away until merge adopts another result's limit.
     */
    private int topNLimit;

    /**
     * True keeps the lowest alert counts at the front, and false keeps the highest.
     */
    private boolean topNSortAscending;

    public ActiveResourceInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ActiveResourceInfoResult(int topNLimit, boolean topNSortAscending) {
        this.topNLimit = topNLimit;
        this.topNSortAscending = topNSortAscending;
    }

    public ActiveResourceInfoResult(LocalizedMsg errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<ResourceKindKey, Integer> getResourceCountByKind() {
        return resourceCountByKind;
    }

    public Map<BadgeState, Integer> getResourceCountByBadgeState() {
        return resourceCountByBadgeState;
    }

    public Set<UUID> getResourceIds() {
        return resourceIds;
    }

    public List<ResourceAlertCount> getTopNResByAlertCount() {
        return topNResByAlertCount;
    }

    public void incrementResourceCountByKind(ResourceKindKey resourceKindKey) {
        add(resourceCountByKind, resourceKindKey, 1);
    }

    public void incrementResourceCountByBadgeState(BadgeState badgeState) {
        add(resourceCountByBadgeState, badgeState, 1);
    }

    public void addResourceId(UUID resourceId) {
        resourceIds.add(resourceId);
    }

    /**
     * Appends the entry, sorts the whole list by alert count in the chosen order, then removes
     * from the tail until the size is at most topNLimit. For example, with limit 2 and descending
     * order holding 9 and 5, adding 7 gives 9, 7, 5, and then 5 is dropped.
     */
    public void addResourceAlertCount(ResourceAlertCount resourceAlertCount) {
        topNResByAlertCount.add(resourceAlertCount);
        Collections.sort(topNResByAlertCount, new Comparator<ResourceAlertCount>() {
            @Override
            public int compare(ResourceAlertCount c1, ResourceAlertCount c2) {
                return topNSortAscending ? c1.alertCount - c2.alertCount : c2.alertCount - c1.alertCount;
            }
        });
        while (topNResByAlertCount.size() > topNLimit) {
            topNResByAlertCount.remove(topNResByAlertCount.size() - 1);
        }
    }

    private static <K> void add(Map<K, Integer> counts, K key, int count) {
        Integer c = counts.get(key);
        counts.put(key, c == null ? count : c + count);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ActiveResourceInfoResult) {
            ActiveResourceInfoResult result = (ActiveResourceInfoResult) other;
            for (Map.Entry<ResourceKindKey, Integer> e : result.resourceCountByKind.entrySet()) {
                add(resourceCountByKind, e.getKey(), e.getValue());
            }
            for (Map.Entry<BadgeState, Integer> e : result.resourceCountByBadgeState.entrySet()) {
                add(resourceCountByBadgeState, e.getKey(), e.getValue());
            }
            resourceIds.addAll(result.resourceIds);
            // A result built by an error constructor has no limit yet, so it takes the other
            // result's limit and order before re-inserting that result's entries. Otherwise its
            // own settings win.
            if (topNLimit == 0) {
                topNLimit = result.topNLimit;
                topNSortAscending = result.topNSortAscending;
            }
            for (ResourceAlertCount count : result.topNResByAlertCount) {
                addResourceAlertCount(count);
            }
        }
        super.merge(other);
    }

    public static class ResourceAlertCount implements Serializable {

        private static final long serialVersionUID = 2170598431553904761L;

        public final UUID resourceId;

        public final int alertCount;

        public ResourceAlertCount(UUID resourceId, int alertCount) {
            this.resourceId = resourceId;
            this.alertCount = alertCount;
        }
    }
}
