package com.galvarex.alive.common.dt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Counts, per registered DT plugin, the DT objects it calculated, the calculations that failed and
 * the time they took, over the current portion of resources and over the whole calculation.
 */
public class DTPluginStatistics {

    private static final Logger logger = Logger.getLogger(DTPluginStatistics.class);

    private static class Counters {
        final String key;
        long portionCount, portionFailures, portionTime;
        long totalCount, totalFailures, totalTime;

        Counters(String key) {
            this.key = key;
        }
    }

    private final Map<Integer, Counters> counters = new LinkedHashMap<Integer, Counters>();

    public synchronized void addPlugin(Integer id, String key) {
        counters.put(id, new Counters(key));
    }

    public synchronized void clear() {
        counters.clear();
    }

    /** Records one calculation of a plugin: whether it gave a DT object, and its time in ms. */
    public synchronized void update(Integer id, boolean succeeded, long time) {
        Counters c = counters.get(id);
        if (c == null) {
            return;
        }
        if (succeeded) {
            c.portionCount++;
            c.totalCount++;
        } else {
            c.portionFailures++;
            c.totalFailures++;
        }
        c.portionTime += time;
        c.totalTime += time;
    }

    public synchronized void resetPortion() {
        for (Counters c : counters.values()) {
            c.portionCount = c.portionFailures = c.portionTime = 0;
        }
    }

    public synchronized void resetAll() {
        resetPortion();
        for (Counters c : counters.values()) {
            c.totalCount = c.totalFailures = c.totalTime = 0;
        }
    }

    public synchronized void logStatistics() {
        for (Map.Entry<Integer, Counters> e : counters.entrySet()) {
            Counters c = e.getValue();
            logger.info(String.format("DT plugin %s (id=%d): portion %d objects, %d failed, %d ms; total %d objects, %d failed, %d ms",
                    c.key, e.getKey(), c.portionCount, c.portionFailures, c.portionTime, c.totalCount, c.totalFailures, c.totalTime));
        }
    }
}
