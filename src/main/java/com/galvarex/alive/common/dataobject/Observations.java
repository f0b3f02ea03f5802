package com.galvarex.alive.common.dataobject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.util.CommonUtils;

/**
 * A batch of metric samples in three parallel arrays: attrIds[i] (the metric id), timestamps[i] and
 * values[i]. The batch operations return new batches and leave this one as it is.
 */
public class Observations implements Serializable {

    private static final long serialVersionUID = -2722306574815826297L;
    public long[] attrIds;
    public long[] timestamps;
    public double[] values;

    /** wraps the arrays, which must be of the same length; they are not copied */
    public Observations(long[] attrIds, long[] timestamps, double[] values) {
        if (attrIds.length != timestamps.length || attrIds.length != values.length) {
            throw new IllegalArgumentException("observation arrays differ in length: " + attrIds.length + ", "
                    + timestamps.length + ", " + values.length);
        }
        this.attrIds = attrIds;
        this.timestamps = timestamps;
        this.values = values;
    }

    /** the samples of the list, with metric ids made from the resource id and each sample's metric id */
    public static Observations constructFromMDL3(int resourceId, List<MetricData> metricDataList) {
        int size = metricDataList.size();
        Observations result = new Observations(new long[size], new long[size], new double[size]);
        for (int i = 0; i < size; i++) {
            MetricData md = metricDataList.get(i);
            result.attrIds[i] = CommonUtils.convertToMetricId(resourceId, md.getMetricId());
            result.timestamps[i] = md.getTimestamp();
            result.values[i] = md.getValue();
        }
        return result;
    }

    public int size() {
        return attrIds.length;
    }

    /** this batch followed by the other; this batch itself when the other is null or empty */
    public Observations appendObservations(Observations other) {
        if (other == null || other.size() == 0) {
            return this;
        }
        int size = size();
        int total = size + other.size();
        Observations result = new Observations(new long[total], new long[total], new double[total]);
        copy(this, 0, result, 0, size);
        copy(other, 0, result, size, other.size());
        return result;
    }

    /** a batch without the entries at the given positions */
    public Observations removeObservations(Collection<Integer> indexes) {
        boolean[] keep = new boolean[size()];
        Arrays.fill(keep, true);
        for (Integer index : indexes) {
            if (index != null && index >= 0 && index < keep.length) {
                keep[index] = false;
            }
        }
        return select(keep);
    }

    /** a batch of only the entries whose metric id is in the set */
    public Observations retainObservationsByMetricId(Set<Long> metricIds) {
        boolean[] keep = new boolean[size()];
        for (int i = 0; i < keep.length; i++) {
            keep[i] = metricIds.contains(attrIds[i]);
        }
        return select(keep);
    }

    private Observations select(boolean[] keep) {
        int count = 0;
        for (boolean k : keep) {
            if (k) {
                count++;
            }
        }
        Observations result = new Observations(new long[count], new long[count], new double[count]);
        int j = 0;
        for (int i = 0; i < keep.length; i++) {
            if (keep[i]) {
                copy(this, i, result, j++, 1);
            }
        }
        return result;
    }

    private static void copy(Observations from, int fromIndex, Observations to, int toIndex, int count) {
        System.arraycopy(from.attrIds, fromIndex, to.attrIds, toIndex, count);
        System.arraycopy(from.timestamps, fromIndex, to.timestamps, toIndex, count);
        System.arraycopy(from.values, fromIndex, to.values, toIndex, count);
    }
}
