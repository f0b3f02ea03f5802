/*
 * Collects related resource ids grouped by resource kind. merge folds another result into this
 * one, joining the id sets of kinds present in both and adding kinds found only in the other.
 */
package com.vmware.vcops.platform.api.model.whatif.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The resources related to a resource (its ascendants), by resource kind. */
public class RelativeRscsResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final Map<ResourceKindKey, Set<UUID>> relativeResources = new HashMap<ResourceKindKey, Set<UUID>>();

    public RelativeRscsResult() {
    }

    /**
     * Copies the map entries but not the sets, so merge can add ids to sets the caller still
     * holds.
     */
    public RelativeRscsResult(Map<ResourceKindKey, Set<UUID>> relativeResources) {
        if (relativeResources != null) {
            this.relativeResources.putAll(relativeResources);
        }
    }

    /** Takes in the related resources another member found too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // Merging into itself is skipped, since that would add nothing, and results of other types
        // get only the base merge.
        if (other instanceof RelativeRscsResult && other != this) {
            for (Map.Entry<ResourceKindKey, Set<UUID>> entry : ((RelativeRscsResult) other).relativeResources.entrySet()) {
                Set<UUID> uuids = relativeResources.get(entry.getKey());
                // A kind new to this result gets a fresh set, so the other result's sets are never
                // shared or changed. For example, {A:{1}} merged with {A:{2},B:{3}} gives
                // {A:{1,2},B:{3}}.
                if (uuids == null) {
                    uuids = new HashSet<UUID>();
                    relativeResources.put(entry.getKey(), uuids);
                }
                uuids.addAll(entry.getValue());
            }
        }
    }
}
