/*
 * Gathers resource-value pairs from several results and trims them to a ranked limit. Each merge
 * appends the other's values and raises the maximum, but does not sort or cut; sortAndReduce must
 * run after all merges to order the list and drop the tail. The nested comparator orders by value,
 * breaking ties by resource UUID, and can flip the whole order for descending sorts.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The top N resources by an analysis value. Members' results are joined on merge; the caller then
 * sorts and cuts them to the limit with sortAndReduce.
 */
public class TopNAnalysisResult extends PlatformResult {

    private static final long serialVersionUID = 8236019754172530815L;

    private final List<AnalysisValue> values = new ArrayList<AnalysisValue>();

    /**
     * -1 marks no maximum yet; merge lifts it with Math.max, e.g. -1 merged with 4.5 gives 4.5.
     */
    private double maxValue = -1;

    public TopNAnalysisResult() {
    }

    public TopNAnalysisResult(List<AnalysisValue> values, double maxValue) {
        // Copies the given entries into this result's own list, so later changes to the caller's
        // list do not reach it.
        this.values.addAll(values);
        this.maxValue = maxValue;
    }

    public TopNAnalysisResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public TopNAnalysisResult(LocalizedMsg errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<AnalysisValue> getValues() {
        return values;
    }

    public void addValue(AnalysisValue value) {
        values.add(value);
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Orders the values (ascending or descending) and keeps the first limit of them.
     */
    public void sortAndReduce(boolean isAscending, int limit) {
        // Sorting first makes removal from the tail drop the weakest entries; e.g. values 3, 9, 5
        // descending with limit 2 become 9, 5.
        Collections.sort(values, new AnalysisValueComparator(isAscending));
        // Removes one entry at a time from the end; a limit of zero or below empties the list, and
        // the isEmpty check stops the loop there.
        while (values.size() > limit && !values.isEmpty()) {
            values.remove(values.size() - 1);
        }
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof TopNAnalysisResult) {
            TopNAnalysisResult result = (TopNAnalysisResult) other;
            // Appends without looking for the same resource, so a resource reported by two members
            // appears twice until trimmed.
            values.addAll(result.values);
            maxValue = Math.max(maxValue, result.maxValue);
        }
        super.merge(other);
    }

    public static class AnalysisValue implements Serializable {

        private static final long serialVersionUID = -2406431557880376140L;

        public final ResourceKeyUuid resourceKeyUuid;

        public final double value;

        public AnalysisValue(ResourceKeyUuid resourceKeyUuid, double value) {
            this.resourceKeyUuid = resourceKeyUuid;
            this.value = value;
        }
    }

    /**
     * Orders by value; equal values are ordered by resource UUID so that a sorted set keeps
     * every resource.
     */
    public static class AnalysisValueComparator implements Comparator<AnalysisValue>, Serializable {

        private static final long serialVersionUID = 4471880521334187529L;

        private final boolean isAscending;

        public AnalysisValueComparator(boolean isAscending) {
            this.isAscending = isAscending;
        }

        @Override
        public int compare(AnalysisValue v1, AnalysisValue v2) {
            int c = Double.compare(v1.value, v2.value);
            if (c == 0) {
                // Ties compare by the UUID's string form; String.valueOf turns a missing key or
                // UUID into the text "null", so such entries still compare.
                c = String.valueOf(uuidOf(v1)).compareTo(String.valueOf(uuidOf(v2)));
            }
            // Negation reverses the whole order, ties included, when sorting descending.
            return isAscending ? c : -c;
        }

        private static Object uuidOf(AnalysisValue v) {
            // Returns null for a missing key, leaving that case to String.valueOf in compare.
            return v.resourceKeyUuid == null ? null : v.resourceKeyUuid.resourceUuid;
        }
    }
}
