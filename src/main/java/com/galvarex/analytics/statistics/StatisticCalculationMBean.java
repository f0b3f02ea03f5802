/*
 * Declares the attributes read over JMX: the update count, and the totals, extremes and averages
 * of duration and processed elements, plus the element and count names.
 */
package com.galvarex.analytics.statistics;

public interface StatisticCalculationMBean {

    public int getUpdateCount();

    public long getTotalDuration();
    public long getMinDuration();
    public long getMaxDuration();
    public double getAvgDuration();

    public long getTotalProcessedElements();
    public long getMinProcessedElements();
    public long getMaxProcessedElements();
    public double getAvgProcessedElements();

    public String getElementName();

    public String getCountName();
}
