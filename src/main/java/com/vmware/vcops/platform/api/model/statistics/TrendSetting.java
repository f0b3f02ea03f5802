package com.vmware.vcops.platform.api.model.statistics;

import java.io.Serializable;

/**
 * How a trend is computed: whether the data is smoothed first, whether the trend over the data's
 * range is returned, and how many points (one per time interval) are forecast past its end.
 */
public class TrendSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The spacing of the points of a trend or forecast. */
    public enum TimeInterval {
        FIVE_MINUTES(5 * 60 * 1000L);

        private final long durationMillis;

        TimeInterval(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }

    private final boolean smoothingEnabled;
    private final boolean trendEnabled;
    private final int forecastCount;
    private final TimeInterval timeInterval;

    public TrendSetting(boolean smoothingEnabled, boolean trendEnabled, int forecastCount, TimeInterval timeInterval) {
        this.smoothingEnabled = smoothingEnabled;
        this.trendEnabled = trendEnabled;
        this.forecastCount = forecastCount;
        this.timeInterval = timeInterval;
    }

    public boolean isSmoothingEnabled() {
        return smoothingEnabled;
    }

    public boolean isTrendEnabled() {
        return trendEnabled;
    }

    public int getForecastCount() {
        return forecastCount;
    }

    public TimeInterval getTimeInterval() {
        return timeInterval;
    }
}
