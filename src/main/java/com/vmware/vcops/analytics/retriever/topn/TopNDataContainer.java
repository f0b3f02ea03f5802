/*
 * Gathers per-resource scores for one top-N request and keeps only the best param.limit of them,
 * in a TreeSet ordered by AnalysisValueComparator under isAscending. The scoring strategy comes
 * from the retriever's factory and turns each resource's data points into one score. Resources
 * that arrive without data are counted as failures instead of scored. Both add paths lock on the
 * container, so several threads can feed it. getTopNResult then turns the collected state into
 * either a list with a maximum value or an error result.
 */
package com.vmware.vcops.analytics.retriever.topn;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult.AnalysisValue;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult.AnalysisValueComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TopNDataContainer {

    public final TopNAnalysisParam param;
    public final TopNCalculationMethod calculationMethod;
    /**
     * Created lazily on the first add and left null if no score is ever added; getTopNResult
     * handles the null.
     */
    private TreeSet<AnalysisValue> topNValues;
    private int failedCount = 0;

    public TopNDataContainer(TopNAnalysisParam param) {
        this.param = param;
        this.calculationMethod = TopNAnalysisRetriever.getTopNCalculationMethod(param);
    }

    public void addResourceData(ResourceKeyUuid resourceKeyUuid, DataPointList data) {
        // A null data list counts as a failure rather than a score of zero.
        if (data != null) {
            double result = calculationMethod.calculate(resourceKeyUuid, data);
            AnalysisValue analysisValue = new AnalysisValue(resourceKeyUuid, result);
            addAnalysisResult(analysisValue);
        } else {
            addFailure(resourceKeyUuid);
        }
    }

    public void addAnalysisResult(AnalysisValue analysisValue) {
        assert analysisValue != null;
        synchronized (this) {
            if (topNValues == null) {
                topNValues = new TreeSet<AnalysisValue>(new AnalysisValueComparator(param.isAscending));
            }
            topNValues.add(analysisValue);
            // Each add trims the set back to the limit by dropping the entry that sorts last. With
            // a limit of 2, the third score added evicts whichever of the three ranks worst.
            if (topNValues.size() > param.limit) {
                topNValues.pollLast();
            }
        }
    }

    public void addFailure(ResourceKeyUuid resourceKeyUuid) {
        synchronized (this) {
            failedCount++;
        }
    }

    /**
     * A single failed resource produces an error result with the failure count, and the collected
     * values are not included. The partial-success flag is set when at least one score was stored.
     * Without failures, the scores are copied in sort order and the strategy supplies the maximum.
     */
    public TopNAnalysisResult getTopNResult(PlatformTracer tracer) {
        TopNAnalysisResult result = null;
        if (failedCount > 0) {
            result = new TopNAnalysisResult(LocalizedMsg._tr("Failed to get data points for %1 resources", new Object[] {failedCount}), tracer);
            result.setSucceededPartially(topNValues != null && !topNValues.isEmpty());
        } else {
            List<AnalysisValue> values = (topNValues != null ? new ArrayList<AnalysisValue>(topNValues)
                    : new ArrayList<AnalysisValue>());
            double maxValue = calculationMethod.getMaxValue(values);
            result = new TopNAnalysisResult(values, maxValue);
            result.setTracer(tracer);
        }
        return result;
    }
}
