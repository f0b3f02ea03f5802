/*
 * Plain holder that pairs one attribute, given by an integer id and a metric key, with the string
 * and numeric values that count as power-on and power-off. It has no logic of its own: each setter
 * stores its argument as given, and each getter returns the stored value.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.util.Set;

public class PowerStateData
{
    private int attributeId;

    private MetricKey metricKey;

    /**
     * Only stored and returned here; no code in this class reads it to choose between the string
     * sets and the double sets.
     */
    private boolean isProperty;

    /**
     * Each of the four sets stays null until its setter is called. A getter returns the same set
     * object it holds, so a change made through the returned set also changes this object's state.
     */
    private Set<String> powerOnStringValue;

    private Set<String> powerOffStringValue;

    private Set<Double> powerOnDoubleValue;

    private Set<Double> powerOffDoubleValue;

    public int getAttributeId()
    {
        return attributeId;
    }

    public void setAttributeId(int attributeId)
    {
        this.attributeId = attributeId;
    }

    public MetricKey getMetricKey()
    {
        return metricKey;
    }

    public void setMetricKey(MetricKey metricKey)
    {
        this.metricKey = metricKey;
    }

    public boolean isProperty()
    {
        return isProperty;
    }

    public void setProperty(boolean isProperty)
    {
        this.isProperty = isProperty;
    }

    public Set<String> getPowerOnStringValue()
    {
        return powerOnStringValue;
    }

    public void setPowerOnStringValue(Set<String> powerOnStringValue)
    {
        this.powerOnStringValue = powerOnStringValue;
    }

    public Set<String> getPowerOffStringValue()
    {
        return powerOffStringValue;
    }

    public void setPowerOffStringValue(Set<String> powerOffStringValue)
    {
        this.powerOffStringValue = powerOffStringValue;
    }

    public Set<Double> getPowerOnDoubleValue()
    {
        return powerOnDoubleValue;
    }

    public void setPowerOnDoubleValue(Set<Double> powerOnDoubleValue)
    {
        this.powerOnDoubleValue = powerOnDoubleValue;
    }

    public Set<Double> getPowerOffDoubleValue()
    {
        return powerOffDoubleValue;
    }

    public void setPowerOffDoubleValue(Set<Double> powerOffDoubleValue)
    {
        this.powerOffDoubleValue = powerOffDoubleValue;
    }
}
