/*
 * Holds the data counts that one or more analytics members report, summed as results are merged.
 * Each member fills the two public maps with its own counts. Merge then folds another result in
 * key by key, so merging the results of all members gives totals across members.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;

import java.util.HashMap;
import java.util.Map;

/**
 * Data counts of analytics members: counts by data type and, by DT engine id, the number of
 * attributes with DT history. Merging adds the counts of another member.
 */
public class AnalyticsDataCountsResult extends PlatformResult {

    private static final long serialVersionUID = 1671309455186253260L;

    public final Map<DataCountsParam.DataTypeEnum, Integer> dataCounts = new HashMap<DataCountsParam.DataTypeEnum, Integer>();
    public final Map<Integer, Integer> engineIdAttrCount = new HashMap<Integer, Integer>();

    public AnalyticsDataCountsResult(PlatformTracer tracer) {
        super(tracer);
    }

    public AnalyticsDataCountsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // The other != this check keeps a result from doubling its own counts when merged with
        // itself. Results of any other type get only the base merge.
        if (other instanceof AnalyticsDataCountsResult && other != this) {
            AnalyticsDataCountsResult counts = (AnalyticsDataCountsResult) other;
            for (Map.Entry<DataCountsParam.DataTypeEnum, Integer> e : counts.dataCounts.entrySet()) {
                Integer count = dataCounts.get(e.getKey());
                // A key new to this result takes the other's count, and a shared key adds them: 5
                // here and 3 there give 8.
                dataCounts.put(e.getKey(), count == null ? e.getValue() : count + e.getValue());
            }
            for (Map.Entry<Integer, Integer> e : counts.engineIdAttrCount.entrySet()) {
                Integer count = engineIdAttrCount.get(e.getKey());
                // The same rule applies per DT engine id: engine 2 with 10 attributes here and 4
                // there ends at 14.
                engineIdAttrCount.put(e.getKey(), count == null ? e.getValue() : count + e.getValue());
            }
        }
    }
}
