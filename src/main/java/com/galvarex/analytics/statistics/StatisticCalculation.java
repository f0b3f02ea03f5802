/*
 * Accumulates the duration and processed-element count of each reported run, and exposes the
 * totals, minimums, maximums and averages as JMX attributes through StatisticCalculationMBean. The
 * Builder creates and registers each instance. Callers report runs through updateStatistics.
 * getAndResetStatisticInfo swaps the accumulator for a fresh one, so each snapshot covers the runs
 * since the previous reset. Both run under the instance lock. The JMX getters read whichever
 * accumulator is current. They report 0 for minimums and averages until a run arrives, which hides
 * the Long.MAX_VALUE starting values.
 */
package com.galvarex.analytics.statistics;

import com.vmware.vcops.metrics.ComponentMetrics;

import org.apache.commons.lang.StringUtils;

public class StatisticCalculation implements StatisticCalculationMBean {
    public static Builder withJmx(String... names) {
        return new Builder(names);
    }

    /**
     * Collects the name parts, element name and count name, then creates and publishes the bean in
     * a single step.
     */
    public static class Builder {
        private final String[] names;
        private String elementName;
        /**
         * Same default as the outer class, so leaving countName unset still yields "Count".
         */
        private String countName = "Count";

        public Builder(String... names) {
            this.names = names;
        }

        public Builder elements(String elementName) {
            this.elementName = elementName;
            return this;
        }

        public Builder countName(String countName) {
            this.countName = countName;
            return this;
        }

        /**
         * Both names are set before publishMBean, so the bean carries them from the moment it is
         * published. The name parts are joined with "|" as the value of the "name" key: parts "a"
         * and "b" give "a|b".
         */
        public StatisticCalculation build() {
            StatisticCalculation calc = new StatisticCalculation();
            calc.elementName = elementName;
            calc.countName = countName;
            ComponentMetrics.publishMBean(calc,
                                          "com.vmware.vcops.metric.analytics",
                                          "name",
                                          StringUtils.join(names, "|"));
            return calc;
        }
    }
    
    /**
     * One lock covers all seven field updates, so a concurrent reset never swaps the accumulator
     * in the middle of an update. Minimums start at Long.MAX_VALUE, so the first call always sets
     * them. Durations 40 then 25 give a count of 2, a total of 65, a minimum of 25 and a maximum
     * of 40. Maximums start at 0, so negative values never raise them.
     */
    public void updateStatistics(long duration, int processedElements) {
        synchronized (this) {
            statisticInfo.updateCount++;
            statisticInfo.totalDuration += duration;
            if (statisticInfo.minDuration > duration)
                statisticInfo.minDuration = duration;
            if (statisticInfo.maxDuration < duration)
                statisticInfo.maxDuration = duration;
            statisticInfo.totalProcessesElements += processedElements;
            if (statisticInfo.minProcessedElements > processedElements)
                statisticInfo.minProcessedElements = processedElements;
            if (statisticInfo.maxProcessedElements < processedElements)
                statisticInfo.maxProcessedElements = processedElements;
        }
    }

    /**
     * Returns the current accumulator object itself and installs a new one. Later updates then
     * land on the new object. With no updates, the minimums are forced to 0 first, so the snapshot
     * holds no Long.MAX_VALUE values.
     */
    public StatisticInfo getAndResetStatisticInfo() {
        synchronized (this) {
            if (!statisticInfo.hasStatisticInfo()) {
                statisticInfo.minDuration = 0;
                statisticInfo.minProcessedElements = 0;
            }
            StatisticInfo calculatedStatistics = statisticInfo;
            statisticInfo = new StatisticInfo();
            return calculatedStatistics;
        }
    }

    /**
     * Public, and replaced on every reset. Getters that test updateCount copy this reference to a
     * local first, so the test and the read use the same object even if a reset happens in
     * between.
     */
    public StatisticInfo statisticInfo = new StatisticInfo();

    /**
     * Plain accumulator. The enclosing class writes its private fields directly, which a nested
     * class allows, and outside code reads them through the getters.
     */
    public static class StatisticInfo {
        public StatisticInfo() {
        }

        /**
         * Copies all seven fields one by one into a separate snapshot.
         */
        public StatisticInfo(StatisticInfo statisticInfo) {
            this.updateCount = statisticInfo.updateCount;
            this.totalDuration = statisticInfo.totalDuration;
            this.minDuration = statisticInfo.minDuration;
            this.maxDuration = statisticInfo.maxDuration;
            this.totalProcessesElements = statisticInfo.totalProcessesElements;
            this.minProcessedElements = statisticInfo.minProcessedElements;
            this.maxProcessedElements = statisticInfo.maxProcessedElements;
        }

        private int updateCount;
        private long totalDuration;
        private long minDuration = Long.MAX_VALUE;
        private long maxDuration;
        private long totalProcessesElements;
        private long minProcessedElements = Long.MAX_VALUE;
        private long maxProcessedElements;

        public int getUpdateCount() {
            return updateCount;
        }

        public long getTotalDuration() {
            return totalDuration;
        }

        public long getMinDuration() {
            return minDuration;
        }

        public long getMaxDuration() {
            return maxDuration;
        }

        public long getTotalProcessesElements() {
            return totalProcessesElements;
        }

        public long getMinProcessedElements() {
            return minProcessedElements;
        }

        public long getMaxProcessedElements() {
            return maxProcessedElements;
        }

        /**
         * True once at least one update has been recorded. The minimum fields hold real values
         * only from then on.
         */
        public boolean hasStatisticInfo() {
            return updateCount > 0;
        }
    }

    @Override
    public int getUpdateCount() {
        return statisticInfo.updateCount;
    }

    @Override
    public long getTotalDuration() {
        return statisticInfo.totalDuration;
    }

    @Override
    public long getMinDuration() {
        // To avoid Long.MAX_VALUE returned for users.
        StatisticInfo info = statisticInfo;
        return info.updateCount == 0 ? 0 : info.minDuration;
    }

    @Override
    public long getMaxDuration() {
        return statisticInfo.maxDuration;
    }

    @Override
    public double getAvgDuration() {
        StatisticInfo info = statisticInfo;
        // Casting to double before dividing keeps the fraction: a total of 100 over 3 updates
        // gives 33.33 rather than 33. With no updates it returns 0.0 instead of dividing by zero.
        return (info.updateCount != 0) ?
                (double) info.totalDuration / info.updateCount : 0.;
    }

    @Override
    public long getTotalProcessedElements() {
        return statisticInfo.totalProcessesElements;
    }

    @Override
    public long getMinProcessedElements() {
        // To avoid Long.MAX_VALUE returned for users.
        StatisticInfo info = statisticInfo;
        return info.updateCount == 0 ? 0 : info.minProcessedElements;
    }

    @Override
    public long getMaxProcessedElements() {
        return statisticInfo.maxProcessedElements;
    }

    @Override
    public double getAvgProcessedElements() {
        StatisticInfo info = statisticInfo;
        // Same rule as the duration average: 10 elements over 4 updates gives 2.5.
        return (info.updateCount != 0) ?
                (double) info.totalProcessesElements / info.updateCount : 0.;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getCountName() {
        return countName;
    }

    /**
     * The Builder's build always overwrites both defaults.
     */
    private String elementName = null;
    private String countName = "Count";
}
