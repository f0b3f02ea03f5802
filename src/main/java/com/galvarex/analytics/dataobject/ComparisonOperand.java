/*
 * Base for one side of a comparison, identified by a MetricKey and flagged by isMetric, whose
 * value per cycle subclasses supply. It tracks whether a value has arrived and whether it has gone
 * stale: setReceived(true) clears the outdated mark, while setOutdated sets it without touching
 * received.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class ComparisonOperand implements Serializable
{
    /**
     * Logs under the ComparisonSymptomAlarmManager category, so these messages appear with that
     * class's output.
     */
    public static final Logger logger = Logger.getLogger(ComparisonSymptomAlarmManager.class);
    
    protected final MetricKey metricKey;
    protected Integer metricId;

    protected final boolean isMetric;

    protected boolean      received;
    
    protected boolean      isOutdated              = false;   //Indicates whether the operand has not been updated (received) for some time

    public ComparisonOperand(MetricKey mKey, boolean metricOp)
    {
        this.metricKey = mKey;
        this.isMetric = metricOp;

    }
    
 
    
    abstract String getStringValue(int mCycle);
    
    abstract Double getValue(int mCycle);


    public MetricKey getMetricKey()
    {
        return this.metricKey;
    }
    
    public Integer getMetricId()
    {
        return this.metricId;
    }
    
    public boolean isMetric()
    {
        return this.isMetric;
    }
    
    public boolean isReceived()
    {
        return this.received;
    }
    
    public boolean isOutdated()
    {
        return isOutdated;
    }

    public void setReceived(boolean received)
    {
        this.received = received;
        
        if (received)
        {
            isOutdated = false; 
        }
    }
    
    public void setOutdated()
    {
        isOutdated = true;
    }

    /**
     * Warns only when an id already set is replaced by a different non-null id, for example 5 to
     * 7, and overwrites it anyway. Setting null, or setting the first id, is silent.
     */
    public void setMetricId(Integer metricId)
    {
        if (this.metricId != null && metricId != null && !this.metricId.equals(metricId))
        {
            logger.warn("Metric id in comparison operand is being set weirdly. old metricId:" + this.metricId + ", new metricId:" + metricId + " metric: " + metricKey);
        }
        this.metricId = metricId;
    }



}
