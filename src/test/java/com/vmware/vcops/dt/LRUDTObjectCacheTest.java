package com.vmware.vcops.dt;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galvarex.alive.common.dt.dtobject.DTObject;

import org.junit.jupiter.api.Test;

/** The dynamic threshold objects kept per metric and date, evicting the least recently used metric. */
class LRUDTObjectCacheTest {

    private static DTObject dt() {
        return new DTObject(1, 1, null, 0, 0, 1000, new double[] {0}, new double[] {1});
    }

    @Test
    void leastRecentlyUsedMetricIsEvicted() {
        LRUDTObjectCache cache = new LRUDTObjectCache(2);
        DTObject first = dt();
        cache.putDTObject(1L, 100L, first);
        cache.putDTObject(2L, 100L, dt());
        // reading metric 1 makes metric 2 the eldest
        assertSame(first, cache.getDTObject(1L, 100L));
        cache.putDTObject(3L, 100L, dt());
        assertNull(cache.getDTObject(2L, 100L));
        assertNotNull(cache.getDTObject(1L, 100L));
        assertNull(cache.getDTObject(1L, 200L));
    }

    @Test
    void tooManyObjectsInTotalEvictOnTheNextNewMetric() {
        LRUDTObjectCache cache = new LRUDTObjectCache(2);
        // 2 metrics may hold 40 objects in all: 41 on metric 1 evict it when metric 2 comes
        for (long date = 0; date < 41; date++) {
            cache.putDTObject(1L, date, dt());
        }
        assertNotNull(cache.getDTObject(1L, 40L));
        cache.putDTObject(2L, 0L, dt());
        assertNull(cache.getDTObject(1L, 0L));
        // the count went down with the evicted objects: metric 3 evicts nothing
        cache.putDTObject(3L, 0L, dt());
        assertNotNull(cache.getDTObject(2L, 0L));
    }

    @Test
    void datesAddedToCachedMetricsEvictOnceTheTotalIsExceeded() {
        LRUDTObjectCache cache = new LRUDTObjectCache(2);
        cache.putDTObject(1L, 0L, dt());
        // no new metric comes: the 41st object, a date of cached metric 2, evicts metric 1
        for (long date = 0; date < 40; date++) {
            cache.putDTObject(2L, date, dt());
        }
        assertNull(cache.getDTObject(1L, 0L));
        assertNotNull(cache.getDTObject(2L, 0L));
    }
}
