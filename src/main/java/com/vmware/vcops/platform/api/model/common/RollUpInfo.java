package com.vmware.vcops.platform.api.model.common;

import com.vmware.vcops.platform.common.RollUpType;

import java.io.Serializable;

/**
 * How to roll data up when it is read: by which type (average, max ...) and into buckets of which
 * time interval, e.g. 1 HOURS.
 */
public class RollUpInfo implements Serializable {

    private static final long serialVersionUID = -5061873209471148813L;

    public final RollUpType rollupType;

    public final TimeInterval timeInterval;

    public RollUpInfo(RollUpType rollupType, TimeInterval timeInterval) {
        this.rollupType = rollupType;
        this.timeInterval = timeInterval;
    }

    public static class TimeInterval implements Serializable {

        private static final long serialVersionUID = 2081556931120947262L;

        public enum Unit {
            MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS
        }

        public final int value;

        public final Unit unit;

        public TimeInterval(int value, Unit unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
