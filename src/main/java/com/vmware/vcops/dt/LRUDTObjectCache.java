package com.vmware.vcops.dt;

import com.galvarex.alive.common.dt.dtobject.DTObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-level cache of DT objects, keyed by metric id and then by date. Access is synchronized per
 * instance.
 */
public class LRUDTObjectCache implements Serializable{
    private static final long serialVersionUID = 2148220007698197403L;
    // the Map Implementation that keeps the LRU cache
    private LRUMap cache;

    private class LRUMap extends LinkedHashMap<Long, Map<Long, DTObject>> {
        private static final long serialVersionUID = 1L;
        private final int maxEntries;
        public int totalcount = 0;
        
        public LRUMap(int maxEntries) {
            // The third argument enables access order, so get() also refreshes an entry and the
            // eldest entry is the least recently used metric.
            super(maxEntries, 0.75f, true);
            this.maxEntries = maxEntries;
        }
        
        // Evicts when there are too many metrics or too many DT objects in total.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Map<Long, DTObject>> eldest) {
            // The limit covers both metric count and total DT objects. Example: a size of 1000
            // allows 1000 metrics or 20000 objects in total.
            boolean remove = size() > maxEntries || isOverTotalLimit();
            if (remove) {
                // Keeps totalcount in line with the objects dropped along with the evicted metric.
                totalcount -= eldest.getValue().size();
            }
            return remove;
        }

        /** Whether the DT objects held pass the total limit, 20 for each allowed metric. */
        boolean isOverTotalLimit() {
            return totalcount > maxEntries * 20;
        }
    }

    public LRUDTObjectCache(int size) {
        cache = new LRUMap(size);
    }

    public synchronized DTObject getDTObject(Long metricId, Long date) {
        Map<Long, DTObject> temp = cache.get(metricId);
        if (temp == null) {
            return null;
        } else {
            return temp.get(date);
        }
        
    }

    public synchronized void putDTObject(Long metricId, Long date, DTObject obj) {
        // cache.put checks eviction when a new metric is added; the total object limit is also
        // checked below after every put.
        Map<Long, DTObject> temp = cache.get(metricId);
        if (temp == null) { 
            temp =  new HashMap<Long, DTObject>();
            // The eviction check runs here, before the new object is counted and stored.
            cache.put(metricId, temp);
        }
        // Counted only when the date was not already cached for this metric.
        if (temp.put(date, obj) == null) {
            cache.totalcount ++;
        }
        // Evicts least recently used metrics while the total object limit is exceeded; the
        // current metric was just accessed, so it is the last entry and stays.
        Iterator<Map.Entry<Long, Map<Long, DTObject>>> it = cache.entrySet().iterator();
        while (cache.isOverTotalLimit() && cache.size() > 1) {
            cache.totalcount -= it.next().getValue().size();
            it.remove();
        }
    }
}
