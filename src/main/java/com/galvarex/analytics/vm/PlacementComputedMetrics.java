/*
 * Computes placement aggregates over descendant VMWARE ClusterComputeResource resources of one
 * resource cache, using seven fixed expressions built once in the static block. Each expression
 * takes the min, max or sum of one cluster metric to depth 5, with default -1. The position of
 * each expression in the shared definition list is kept in an IDX_ constant. The public queries
 * evaluate one expression on demand through the nested PlacementComputedMetric at the cache's last
 * data timestamp. They map the value to a Boolean or a remaining-capacity Double, and return null
 * when no value comes back or it is exactly -1.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.analytics.dataobject.ComputedMetric;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.galvarex.analytics.dataobject.ComputedMetrics;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class PlacementComputedMetrics extends ComputedMetrics
{
    private static final long serialVersionUID = -6784936876518856236L;
    private static final Logger logger = Logger.getLogger(PlacementComputedMetrics.class);
    /**
     * Filled only by the static block and shared by every instance; capacity 7 matches the
     * definitions added there.
     */
    private static final Collection<ComputedMetricDef> computedMetricDefs = new ArrayList<ComputedMetricDef>(7);

    public static final MetricKey MK_DRS_ENABLED_AND_FULLY_AUTOMATED = MetricKeyReferences
            .getMetricKey("configuration|drsconfig|enabledAndFullyAutomated");

    public static final MetricKey MK_CPU_WORKLOAD_IS_IN_NONGREEN_ZONE = MetricKeyReferences
            .getMetricKey("cpu|is_workload_non_green");

    public static final MetricKey MK_MEM_WORKLOAD_IS_IN_NONGREEN_ZONE = MetricKeyReferences
            .getMetricKey("mem|is_workload_non_green");

    public static final MetricKey MK_SUMMARY_IS_GREEN_FOR_WLP = MetricKeyReferences
            .getMetricKey("summary|is_green_for_wlp");

    public static final MetricKey MK_CPU_WORKLOAD = MetricKeyReferences.getMetricKey("cpu|workload");

    public static final MetricKey MK_MEM_WORKLOAD = MetricKeyReferences.getMetricKey("mem|workload");

    /**
     * Each IDX_ value is taken as size() - 1 right after its add, so it tracks the add order; the
     * queries use it to index computedMetrics, which must hold the metrics in that same order.
     */
    private static final int IDX_MIN_DRS_ENABLED_AND_FULLY_AUTOMATED;
    private static final int IDX_MAX_CPU_WORKLOAD;
    private static final int IDX_MAX_CPU_WORKLOAD_NON_GREEN;
    private static final int IDX_MAX_MEM_WORKLOAD;
    private static final int IDX_MAX_MEM_WORKLOAD_NON_GREEN;
    private static final int IDX_SUM_OF_DESCENDANT_DRS_CLUSTERS;
    private static final int IDX_MAX_GREEN_FOR_WLP;

    static {
        // Min(key_attuuribute_value of 'DRS Enabled And Fully Automated') among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-1"}),
                "min(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_DRS_ENABLED_AND_FULLY_AUTOMATED.getMetric() + ", depth=5, defval=-1})"));
        IDX_MIN_DRS_ENABLED_AND_FULLY_AUTOMATED = computedMetricDefs.size() - 1;

        // Max(Workload) among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-2"}),
                "max(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_CPU_WORKLOAD.getMetric() + ", depth=5, defval=-1})"));
        IDX_MAX_CPU_WORKLOAD = computedMetricDefs.size() - 1;

        // Max(is_workload_non_green) among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-3"}),
                "max(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_CPU_WORKLOAD_IS_IN_NONGREEN_ZONE.getMetric() + ", depth=5, defval=-1})"));
        IDX_MAX_CPU_WORKLOAD_NON_GREEN = computedMetricDefs.size() - 1;

        // Max(Workload) among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-4"}),
                "max(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_MEM_WORKLOAD.getMetric() + ", depth=5, defval=-1})"));
        IDX_MAX_MEM_WORKLOAD = computedMetricDefs.size() - 1;

        // Max(is_workload_non_green) among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-5"}),
                "max(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_MEM_WORKLOAD_IS_IN_NONGREEN_ZONE.getMetric() + ", depth=5, defval=-1})"));
        IDX_MAX_MEM_WORKLOAD_NON_GREEN = computedMetricDefs.size() - 1;

        // Sum(key_attuuribute_value of 'DRS Enabled And Fully Automated') among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-6"}),
                "sum(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_DRS_ENABLED_AND_FULLY_AUTOMATED.getMetric() + ", depth=5, defval=-1})"));
        IDX_SUM_OF_DESCENDANT_DRS_CLUSTERS = computedMetricDefs.size() - 1;

        // Max(is_green_for_wlp) among all descendant clusters respectively.
        computedMetricDefs.add(new ComputedMetricDef(new MetricKey(new String[]{"pcm-7"}),
                "max(${adapterkind=VMWARE, resourcekind=ClusterComputeResource, metric="
                        + MK_SUMMARY_IS_GREEN_FOR_WLP.getMetric() + ", depth=5, defval=-1})"));
        IDX_MAX_GREEN_FOR_WLP = computedMetricDefs.size() - 1;
    }

    /**
     * Evaluates one expression directly and hands back its first value instead of publishing
     * observations.
     */
    private static class PlacementComputedMetric extends ComputedMetric
    {
        private static final long serialVersionUID = -8735465834737986573L;

        protected PlacementComputedMetric(ComputedMetricDef cmDef)
        {
            super(cmDef);
        }

        @Override
        protected boolean retrieveMetricId(ResourceCache resourceCache)
        {
            /* no metric id lookup is done for these metrics */
            return true;
        }

        private Double calculateComputedMetric(ResourceCache resourceCache, CMCallback callback)
        {
            // Each evaluation starts from metricTime 0 and fresh lists, so nothing carries over
            // between queries.
            metricTime = 0L;
            final ArrayList<Long> attrIds = new ArrayList<Long>();
            final ArrayList<Long> times = new ArrayList<Long>();
            final ArrayList<Double> values = new ArrayList<Double>();

            final boolean isSuccessfullyCalculated =
                    super.calculateComputedMetric(resourceCache, callback, resourceCache.getLastDataTimestamp(),
                            attrIds, times, values);

            // Only the first collected value is used; a failed evaluation or an empty result gives
            // null.
            if(isSuccessfullyCalculated && values.size() > 0) {
                return values.get(0);
            }
            else {
                return null;
            }
        }
    }

    public PlacementComputedMetrics(ResourceCache resourceCache)
    {
        // All instances share the static definitions.
        super(resourceCache, null, computedMetricDefs);
    }

    /**
     * Makes the base class build PlacementComputedMetric entries, which the cast in
     * calculateComputedMetric depends on.
     */
    @Override
    protected ComputedMetric newComputedMetric(ComputedMetricDef cmDef)
    {
        return new PlacementComputedMetric(cmDef);
    }

    private Double calculateComputedMetric(ComputedMetric compMetric)
    {
        // A missing entry yields null, which every query treats as no answer; this object serves
        // as the callback.
        if(compMetric == null)
            return null;
        else
            return ((PlacementComputedMetric) compMetric).calculateComputedMetric(resourceCache, this);
    }

    // Calculated from Min(key_attuuribute_value of ´DRS Enabled And Fully Automated´) among all descendants clusters
    // respectively.
    public Boolean isAllDescendantClustersHaveDrsEnabledAndFullyAutomated()
    {
        // -1 matches the expression's defval and is treated as no value; any other minimum is true
        // unless it is 0, e.g. a minimum of 1 means every cluster reported a non-zero flag.
        final Double value = calculateComputedMetric(computedMetrics.get(IDX_MIN_DRS_ENABLED_AND_FULLY_AUTOMATED));
        if(value == null || value == -1.0)
            return null;

        return value != 0;
    }

    // Calculated based on '100-max(Workload) among all descendant clusters respectively. '
    // It represents the min(available) cluster available CPU remaining capacity.
    // If Max(Workload) < 0, then use 0 the calculate the remaining capacity.
    public Double getMinClusterAvailableCpuCapacity()
    {
        Double maxWorkload = calculateComputedMetric(computedMetrics.get(IDX_MAX_CPU_WORKLOAD));
        if(maxWorkload == null || maxWorkload == -1.0)
            return null;

        // e.g. a max workload of 73.5 gives 26.5; a negative max such as -0.5 is clamped to 0 and
        // gives 100, while exactly -1.0 already returned null.
        if(maxWorkload < 0) {
            logger.warn("CPU max workload is negative: " + maxWorkload + ". Using zero instead");
            maxWorkload = 0.0;
        }
        return 100 - maxWorkload;
    }

    // Whether there any cluster workload (CPU) is in non-green zone
    public Boolean isAnyClusterCpuWorkloadNongreen()
    {
        final Double isWorkloadNonGreen =
                calculateComputedMetric(computedMetrics.get(IDX_MAX_CPU_WORKLOAD_NON_GREEN));
        // Any maximum other than 0 or -1 gives true, e.g. 1 means at least one cluster reported
        // the flag.
        if(isWorkloadNonGreen == null || isWorkloadNonGreen == -1.0)
            return null;
        return isWorkloadNonGreen != 0;
    }

    // Calculated based on '100-max(Workload) among all descendant clusters respectively. '
    // It represents the min(available) cluster available Memory remaining capacity.
    // If Max(Workload) < 0, then use 0 the calculate the remaining capacity.
    public Double getMinClusterAvailableMemCapacity()
    {
        Double maxWorkload = calculateComputedMetric(computedMetrics.get(IDX_MAX_MEM_WORKLOAD));
        if(maxWorkload == null || maxWorkload == -1.0)
            return null;

        // Same clamping as the CPU case, e.g. a max of -0.2 gives 100 and a max of 40 gives 60.
        if(maxWorkload < 0) {
            logger.warn("Mem max workload is negative: " + maxWorkload + ". Using zero instead");
            maxWorkload = 0.0;
        }
        return 100 - maxWorkload;
    }

    // Whether there any cluster workload (Memory) is in non-green zone
    public Boolean isAnyClusterMemWorkloadNongreen()
    {
        final Double isWorkloadNonGreen =
                calculateComputedMetric(computedMetrics.get(IDX_MAX_MEM_WORKLOAD_NON_GREEN));
        // Mirrors the CPU check: e.g. a maximum of 0 gives false, 1 gives true.
        if(isWorkloadNonGreen == null || isWorkloadNonGreen == -1.0)
            return null;
        return isWorkloadNonGreen != 0;
    }

    // Calculated from Sum(key_attuuribute_value of ´DRS Enabled And Fully Automated´) among all descendants clusters
    // respectively.
    public Boolean areThereMoreThanOneDescendantDRSClusters()
    {
        final Double sum =
                calculateComputedMetric(computedMetrics.get(IDX_SUM_OF_DESCENDANT_DRS_CLUSTERS));
        if(sum == null || sum == -1.0)
            return null;
        // True only when the summed flags exceed 1, e.g. two clusters at 1 sum to 2; a sum of -2
        // gives false, not null, since only exactly -1 is treated as no value.
        return sum > 1;
    }

    public Boolean isAnyClusterGreenForWLP()
    {
        final Double maxGreenForWLP = calculateComputedMetric(computedMetrics.get(IDX_MAX_GREEN_FOR_WLP));
        if(maxGreenForWLP == null || maxGreenForWLP == -1.0)
            return null;
        // Unlike the non-green checks, only a positive maximum gives true, e.g. 0.5 is true and 0
        // is false.
        return maxGreenForWLP > 0;
    }
}
