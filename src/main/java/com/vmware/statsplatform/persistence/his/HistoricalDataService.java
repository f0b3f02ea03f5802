/*
 * Keeps property history and parent-child links of resources in two Geode regions keyed by
 * internal integer resource id. storeProperties adds a new period only when a property's text
 * value changes, and it closes the previous period at the change's timestamp. Readers either
 * filter periods by key and time window, or take the open last period of each property as its
 * current value. Removal either trims closed periods or drops a resource's whole history. Each
 * change is made on the map taken from the region and then put back, and the mutators and most
 * reads synchronize on this instance.
 */
package com.vmware.statsplatform.persistence.his;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Region;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

/**
 * The historical inventory in Geode regions: HIS_PROPERTIES_REGION holds, per resource, the
 * periods of each property; HIS_RELATIONSHIPS_REGION the children of each resource.
 */
public class HistoricalDataService implements IHistoricalDataService, IHisShardSupportDataService {

    public static final String PROPERTIES_REGION = "HIS_PROPERTIES_REGION";
    public static final String RELATIONSHIPS_REGION = "HIS_RELATIONSHIPS_REGION";

    /**
     * For each resource id the region holds a map from property key to its periods, oldest first.
     */
    private Region<Integer, HashMap<String, List<HisPropertiesResult.PropertyPeriod>>> properties() {
        return PersistenceService.getRegion(PROPERTIES_REGION);
    }

    private Region<Integer, HashSet<Integer>> relationships() {
        return PersistenceService.getRegion(RELATIONSHIPS_REGION);
    }

    @Override
    public void storeProperties(Integer resourceId, PropertyChanges changes) {
        // The lock makes a resource's get, change and put a single step with respect to other
        // synchronized methods of this instance.
        synchronized (this) {
            HashMap<String, List<HisPropertiesResult.PropertyPeriod>> history = properties().get(resourceId);
            if (history == null) {
                history = new HashMap<String, List<HisPropertiesResult.PropertyPeriod>>();
            }
            for (MetricData data : changes.getPropertyData().values()) {
                String key = data.getMetricKey().toString();
                // An item with no string value is stored as numeric, and its getValue is turned to
                // text with String.valueOf.
                boolean numeric = data.getStringValue() == null;
                String value = numeric ? String.valueOf(data.getValue()) : data.getStringValue();
                List<HisPropertiesResult.PropertyPeriod> periods = history.get(key);
                if (periods == null) {
                    periods = new ArrayList<HisPropertiesResult.PropertyPeriod>();
                    history.put(key, periods);
                }
                HisPropertiesResult.PropertyPeriod last = periods.isEmpty() ? null : periods.get(periods.size() - 1);
                // When the value equals the open period's value nothing is recorded. For example,
                // values 4, 4, 8 at t1, t2, t3 give two periods: 4 from t1 to t3, and 8 from t3,
                // still open.
                if (last != null && last.getValue().equals(value)) {
                    continue;
                }
                if (last != null) {
                    last.setEndTime(data.getTimestamp());
                }
                periods.add(new HisPropertiesResult.PropertyPeriod(value, numeric, data.getTimestamp()));
            }
            // The history is written back even when no period changed.
            properties().put(resourceId, history);
        }
    }

    @Override
    public HisPropertiesResult retrieveHistoricalResourceProperties(String resourceUuid, Set<String> keys,
            Set<String> keyPrefixes, Date from, Date to) {
        HisPropertiesResult result = new HisPropertiesResult();
        XDBDocumentID id = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                .getIdByUUID(resourceUuid);
        Map<String, List<HisPropertiesResult.PropertyPeriod>> history = id == null ? null : properties().get(id.getInternalId());
        // An unknown uuid, or a resource with no history, gives an empty result.
        if (history == null) {
            return result;
        }
        // A null from or to leaves that side of the window open.
        long start = from == null ? Long.MIN_VALUE : from.getTime();
        long end = to == null ? Long.MAX_VALUE : to.getTime();
        synchronized (this) {
            for (Map.Entry<String, List<HisPropertiesResult.PropertyPeriod>> entry : history.entrySet()) {
                if (!selected(entry.getKey(), keys, keyPrefixes)) {
                    continue;
                }
                for (HisPropertiesResult.PropertyPeriod period : entry.getValue()) {
                    // A period is kept when it starts at or before end and is either open or ended
                    // at or after start. For example, a period from 100 to 200 is returned for the
                    // windows 150–300 and 200–300 but not for 201–300.
                    if (period.overlaps(start, end)) {
                        result.add(entry.getKey(), period);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A key is selected when keys contains it or it starts with any prefix. When both are null
     * every key matches, but an empty keys set with null prefixes selects nothing.
     */
    private static boolean selected(String key, Set<String> keys, Set<String> keyPrefixes) {
        if (keys != null && keys.contains(key)) {
            return true;
        }
        for (String prefix : keyPrefixes == null ? new HashSet<String>() : keyPrefixes) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return keys == null && keyPrefixes == null;
    }

    /**
     * The current value of a property is its last period, and only when that period is open (end
     * 0). A resource with no history gives an empty result, never null.
     */
    private synchronized HisPropertiesResult current(Integer resourceId) {
        HisPropertiesResult result = new HisPropertiesResult();
        Map<String, List<HisPropertiesResult.PropertyPeriod>> history = properties().get(resourceId);
        if (history != null) {
            for (Map.Entry<String, List<HisPropertiesResult.PropertyPeriod>> entry : history.entrySet()) {
                List<HisPropertiesResult.PropertyPeriod> periods = entry.getValue();
                if (!periods.isEmpty() && periods.get(periods.size() - 1).getEndTime() == 0) {
                    result.add(entry.getKey(), periods.get(periods.size() - 1));
                }
            }
        }
        return result;
    }

    @Override
    public Map<Integer, HisPropertiesResult> retrieveResourcePropertiesByIntIDs(Set<Integer> resourceIds) {
        Map<Integer, HisPropertiesResult> result = new HashMap<Integer, HisPropertiesResult>();
        for (Integer resourceId : resourceIds) {
            // Each requested id gets an entry, which may be empty.
            result.put(resourceId, current(resourceId));
        }
        return result;
    }

    @Override
    public Map<UUID, HisPropertiesResult> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceUuids) {
        IResourceDataCachingService caching = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                IResourceDataCachingService.class);
        Map<UUID, HisPropertiesResult> result = new HashMap<UUID, HisPropertiesResult>();
        for (UUID uuid : resourceUuids) {
            XDBDocumentID id = caching.getIdByUUID(uuid);
            // Uuids the cache doesn't know are left out of the map, while the int-id variant
            // returns an entry for every id.
            if (id != null) {
                result.put(uuid, current(id.getInternalId()));
            }
        }
        return result;
    }

    @Override
    public synchronized int removeResourceData(Integer resourceId, Date before) {
        HashMap<String, List<HisPropertiesResult.PropertyPeriod>> history = properties().get(resourceId);
        // A resource with no history, or one this member may not delete, returns 0 and stays
        // unchanged.
        if (history == null || !ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().mayDelete(properties(), resourceId)) {
            return 0;
        }
        // A null cutoff removes the whole history of the resource, and the count is the number of
        // periods it had.
        if (before == null) {
            properties().remove(resourceId);
            int removed = 0;
            for (List<HisPropertiesResult.PropertyPeriod> periods : history.values()) {
                removed += periods.size();
            }
            return removed;
        }
        int removed = 0;
        for (List<HisPropertiesResult.PropertyPeriod> periods : history.values()) {
            for (java.util.Iterator<HisPropertiesResult.PropertyPeriod> it = periods.iterator(); it.hasNext();) {
                HisPropertiesResult.PropertyPeriod period = it.next();
                // Only closed periods that ended strictly before the cutoff go; open periods stay
                // however old they are. With a cutoff of 1000, a period that ended at 999 is
                // removed and one that ended at 1000 is kept.
                if (period.getEndTime() != 0 && period.getEndTime() < before.getTime()) {
                    it.remove();
                    removed++;
                }
            }
        }
        // Property keys whose lists became empty stay in the map that is written back.
        properties().put(resourceId, history);
        return removed;
    }

    @Override
    public synchronized void removeChildFromParents(Integer resourceId) {
        Region<Integer, HashSet<Integer>> region = relationships();
        // The permission check uses the child's id, not each parent's.
        if (!ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().mayDelete(region, resourceId)) {
            return;
        }
        // Every parent in the region is scanned. The key set is copied first because the loop puts
        // entries back into the region while it runs.
        for (Integer parent : new ArrayList<Integer>(region.keySet())) {
            HashSet<Integer> children = region.get(parent);
            // A parent is written back only when the child was actually in its set.
            if (children != null && children.remove(resourceId)) {
                region.put(parent, children);
            }
        }
    }

    @Override
    public synchronized void setChildren(Integer resourceId, Set<Integer> children) {
        // Null or empty children remove the entry, so the region never keeps an empty set.
        if (children == null || children.isEmpty()) {
            relationships().remove(resourceId);
        } else {
            relationships().put(resourceId, new HashSet<Integer>(children));
        }
    }

    @Override
    public Map<String, List<HisPropertiesResult.PropertyPeriod>> getResourceHistory(Integer resourceId) {
        // The read takes no lock and returns the region's map, or a new empty map, never null.
        HashMap<String, List<HisPropertiesResult.PropertyPeriod>> history = properties().get(resourceId);
        return history == null ? new HashMap<String, List<HisPropertiesResult.PropertyPeriod>>() : history;
    }

    @Override
    public synchronized void putResourceHistory(Integer resourceId, Map<String, List<HisPropertiesResult.PropertyPeriod>> history) {
        // The map is copied, but the period lists inside it are the caller's own objects.
        properties().put(resourceId, new HashMap<String, List<HisPropertiesResult.PropertyPeriod>>(history));
    }
}
