package com.galvarex.alive.common.computedmetric;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data that a super-metric formula reads, given to {@link CMExecutor} by the resource it is
 * calculated for.
 */
public interface CMCallback {

    /** The values of the metrics that an entry names at the calculation time, aggregated. */
    AggrMetric getAggregatedMetrics(CMEntry entry, long calcTime) throws CMException;

    /** The points of the metrics that an entry names, up to the calculation time. */
    PointArray getCombinedMetrics(CMEntry entry, long calcTime) throws CMException;

    /** One value of a metric at a time. */
    class Point implements Serializable {

        private static final long serialVersionUID = -5147236801921348816L;

        public final long time;
        public final double value;

        public Point(long time, double value) {
            this.time = time;
            this.value = value;
        }

        @Override
        public String toString() {
            return "(" + time + ", " + value + ")";
        }
    }

    /** Points of metrics, in the order they were added. */
    class PointArray extends ArrayList<Point> {

        private static final long serialVersionUID = 2609118316470347222L;
    }

    /**
     * The count, sum, minimum and maximum of the values of metrics, with the time of the latest
     * of them.
     */
    class AggrMetric implements Serializable {

        private static final long serialVersionUID = -6707591002818390647L;

        private int count;
        private double sum;
        private double min = Double.POSITIVE_INFINITY;
        private double max = Double.NEGATIVE_INFINITY;
        private long time;

        public AggrMetric() {
        }

        public AggrMetric(long time, double value) {
            add(time, value);
        }

        public AggrMetric add(long time, double value) {
            count++;
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
            this.time = Math.max(this.time, time);
            return this;
        }

        public AggrMetric add(AggrMetric other) {
            if (other != null && other.count > 0) {
                count += other.count;
                sum += other.sum;
                min = Math.min(min, other.min);
                max = Math.max(max, other.max);
                time = Math.max(time, other.time);
            }
            return this;
        }

        /** False when the values are inconsistent, such as a negative count or a NaN sum. */
        public boolean isValid() {
            return count == 0 || (count > 0 && !Double.isNaN(sum) && min <= max);
        }

        public int getCount() {
            return count;
        }

        public double getSum() {
            return sum;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        /** the time of the latest value; 0 for none */
        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return count == 0 ? "[]" : "[count=" + count + ", sum=" + sum + ", min=" + min + ", max=" + max + ", time=" + time + "]";
        }
    }
}
