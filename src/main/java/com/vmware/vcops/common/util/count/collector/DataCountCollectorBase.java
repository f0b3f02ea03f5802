package com.vmware.vcops.common.util.count.collector;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Base of the collectors of data counts: makes a counter for each data type asked for, runs the
 * counters over the data and puts their counts in the result.
 */
public abstract class DataCountCollectorBase {

    private static final Logger logger = Logger.getLogger(DataCountCollectorBase.class);

    /** A tracer for a step of the collection, added to the parent tracer when there is one. */
    protected PlatformTracer newTracer(PlatformTracer parentTracer, String name) {
        PlatformTracer tracer = new PlatformTracer(getClass().getSimpleName() + "." + name);
        if (parentTracer != null) {
            parentTracer.add(tracer);
        }
        return tracer;
    }

    /**
     * A new counter for each of the data types that has a counter class; null dataTypes asks for
     * none.
     */
    protected <K, T> Map<K, DataCounter<T>> getCounterObjects(Set<K> dataTypes,
            Map<K, Class<? extends DataCounter<T>>> counterClasses) {
        Map<K, DataCounter<T>> counters = new HashMap<K, DataCounter<T>>();
        if (dataTypes == null) {
            return counters;
        }
        for (K dataType : dataTypes) {
            Class<? extends DataCounter<T>> counterClass = counterClasses.get(dataType);
            if (counterClass == null) {
                continue;
            }
            try {
                counters.put(dataType, counterClass.getDeclaredConstructor().newInstance());
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                logger.error("Cannot create the counter " + counterClass.getName() + " of " + dataType, e);
            }
        }
        return counters;
    }

    protected <T> void runCounters(T data, Collection<DataCounter<T>> counters) {
        for (DataCounter<T> counter : counters) {
            counter.process(data);
        }
    }

    /** Puts the count of each counter in the counts under its data type. */
    protected <K, T> void fillCollectedCounts(Map<K, Integer> counts, Map<K, DataCounter<T>> counters) {
        for (Map.Entry<K, DataCounter<T>> entry : counters.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().getCount());
        }
    }
}
