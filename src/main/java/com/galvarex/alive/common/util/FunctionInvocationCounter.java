package com.galvarex.alive.common.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Counts the calls and the time of the functions of one component and logs the totals once a
 * minute at debug level.
 */
public class FunctionInvocationCounter {

    private static final Logger logger = Logger.getLogger(FunctionInvocationCounter.class);

    private static final long LOG_PERIOD_MILLIS = 60 * 1000L;

    private final String name;
    private final Map<String, long[]> counts = new TreeMap<String, long[]>();
    private long lastLogTime = System.currentTimeMillis();

    public FunctionInvocationCounter(String name) {
        this.name = name;
    }

    /**
     * Adds one call of the function that took durationMillis, and logs the totals when a minute
     * has passed since the last log.
     */
    public synchronized void updateFunctionsCountAndLog(String function, long durationMillis) {
        long[] count = counts.get(function);
        if (count == null) {
            count = new long[2];
            counts.put(function, count);
        }
        count[0]++;
        count[1] += durationMillis;
        long now = System.currentTimeMillis();
        if (now - lastLogTime >= LOG_PERIOD_MILLIS) {
            StringBuilder sb = new StringBuilder(name).append(" calls in the last ")
                    .append((now - lastLogTime) / 1000).append(" s:");
            for (Map.Entry<String, long[]> entry : counts.entrySet()) {
                sb.append(' ').append(entry.getKey()).append('=').append(entry.getValue()[0])
                        .append(" (").append(entry.getValue()[1]).append(" ms)");
            }
            logger.debug(sb.toString());
            counts.clear();
            lastLogTime = now;
        }
    }
}
