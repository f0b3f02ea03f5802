package com.galvarex.analytics.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvarex.alive.common.dataobject.DataPointList;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The last 6 hours of each resource's health, kept for the weather map. */
class WeatherMapCacheTest {

    private static final long HOUR = 3600000L;

    @Test
    void keepsTheLastSixHoursSortedAndAnswersInclusiveRanges() {
        long now = System.currentTimeMillis();
        long t1 = now - 5 * HOUR, t2 = now - 3 * HOUR, t3 = now - HOUR;
        WeatherMapCache cache = new WeatherMapCache();
        // the point older than 6 hours is dropped on preload
        cache.preloadCache(7, new long[] {now - 7 * HOUR, t1, t3}, new double[] {0, 1, 3});
        // inserted in order, overwritten in place, outdated ones skipped
        cache.updateCache(7, t2, 2);
        cache.updateCache(7, t3, 30);
        cache.updateCache(7, now - 8 * HOUR, 9);
        cache.updateCache(8, t2, 5);

        Map<Integer, DataPointList> data = cache.getWeatherMapData(Arrays.asList(7, 8, 9), t1, t3);
        assertArrayEquals(new long[] {t1, t2, t3}, data.get(7).getTimeStamps());
        assertArrayEquals(new double[] {1, 2, 30}, data.get(7).getValues());
        assertArrayEquals(new double[] {5}, data.get(8).getValues());
        assertFalse(data.containsKey(9));
        assertEquals(0, cache.getWeatherMapData(Arrays.asList(8), t3, now).get(8).length());
    }
}
