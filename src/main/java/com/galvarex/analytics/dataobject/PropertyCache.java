/*
 * Abstract per-resource, per-metric cache that subclasses fill with timestamped string values.
 * Subclasses report the last value and its alarm, and can take over alarms from a cache they
 * replace.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;

public abstract class PropertyCache extends CommonDataCache 
{
    private static final long serialVersionUID = -6567072452246464201L;

    public PropertyCache(int resourceId, MetricKey metricKey)
    {
        super(resourceId, metricKey);
    }

    abstract public void update(long timestamp, String property);

    abstract public String getLastStrValue();

    abstract public Double getLastValue();

    abstract public ValueEvent getAlarm();

    abstract public void fixSymptomConditions();

    /**
     * Receives the old cache so that alarms raised before the replacement are carried over.
     */
    abstract public void applyPreviousAlarms(PropertyCache oldCache);
}
