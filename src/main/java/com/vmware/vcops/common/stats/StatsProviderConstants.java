package com.vmware.vcops.common.stats;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * The metric and property keys that the stats provider reads and sends.
 */
public final class StatsProviderConstants {

    /** the number of CPUs of a VM, the capacity of its CPU metrics (100 each) */
    public static final MetricKey MK_CONFIG_HARDWARE_NUM_CPUS = MetricKey.parseMetricKey("config|hardware|num_cpus");
    /** the memory provisioned to the guest of a VM, the capacity of its memory metrics */
    public static final MetricKey MK_MEM_GUEST_PROVISIONED = MetricKey.parseMetricKey("mem|guest_provisioned");
    /** whether a virtualization manager takes predictive stats ("true") */
    public static final MetricKey PK_SUMMARY_PDRS_CAPABLE = MetricKey.parseMetricKey("summary|pdrs_capable");

    public static final MetricKey MK_CPU_DEMAND = MetricKey.parseMetricKey("cpu|demand");
    public static final MetricKey MK_MEM_DEMAND = MetricKey.parseMetricKey("mem|demand");

    /** the VM metrics whose dynamic thresholds are sent as predicted capacity use */
    public static final Set<MetricKey> VM_CAPACITY_METRIC_SET =
            Collections.unmodifiableSet(new HashSet<MetricKey>(Arrays.asList(MK_CPU_DEMAND, MK_MEM_DEMAND)));

    /** the metrics sent when no others are configured */
    public static final Set<MetricKey> DEFAULT_METRIC_KEY_SET = VM_CAPACITY_METRIC_SET;

    private StatsProviderConstants() {
    }
}
