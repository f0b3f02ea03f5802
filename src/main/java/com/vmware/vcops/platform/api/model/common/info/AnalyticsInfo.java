/*
 * Holds a snapshot of one analytics process as serializable values that the constructor sets once.
 * Only the Geode part is added later, through its setter. The counts come in pairs: one counts
 * everything the process holds and one counts only its primary copies. Two limits, on resources
 * and on attributes, sit alongside them. Both maps are kept as passed, not copied, and nothing
 * here stops them from being null.
 */
package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;
import java.util.Map;

/**
 * An analytics process: its settings (null unless asked for), what it holds (all and as primary
 * copy), its startup state, its limits and, when asked for, its Geode side.
 */
public class AnalyticsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String resourceName;
    private final String processInstanceId;
    private final Map<String, String> properties;
    private final Map<String, String> advancedProperties;
    /**
     * Each total in this group has a primary* twin below that counts only primary copies, so a new
     * counter needs both fields and both constructor arguments.
     */
    private final int resourceCount;
    private final int metricCount;
    private final int propertyCount;
    private final int primaryResourceCount;
    private final int primaryMetricCount;
    private final int primaryPropertyCount;
    private final int fdDataCount;
    private final int primaryFDDataCount;
    /**
     * Kept by reference, and its state is volatile, so within one process this field shows the
     * state at the time it is read rather than at construction.
     */
    private final StartupState startupState;
    private final int maxNumberOfResources;
    private final int maxNumberOfAttributes;
    /**
     * The only field that is not final. It stays null until setGemfireInfo is called, so code that
     * reads it must allow for null.
     */
    private GemfireInfo gemfireInfo;

    public AnalyticsInfo(String resourceName, String processInstanceId, Map<String, String> properties,
            Map<String, String> advancedProperties, int resourceCount, int metricCount, int propertyCount,
            int primaryResourceCount, int primaryMetricCount, int primaryPropertyCount, int fdDataCount,
            int primaryFDDataCount, StartupState startupState, int maxNumberOfResources, int maxNumberOfAttributes) {
        this.resourceName = resourceName;
        this.processInstanceId = processInstanceId;
        this.properties = properties;
        this.advancedProperties = advancedProperties;
        this.resourceCount = resourceCount;
        this.metricCount = metricCount;
        this.propertyCount = propertyCount;
        this.primaryResourceCount = primaryResourceCount;
        this.primaryMetricCount = primaryMetricCount;
        this.primaryPropertyCount = primaryPropertyCount;
        this.fdDataCount = fdDataCount;
        this.primaryFDDataCount = primaryFDDataCount;
        this.startupState = startupState;
        this.maxNumberOfResources = maxNumberOfResources;
        this.maxNumberOfAttributes = maxNumberOfAttributes;
    }

    public void setGemfireInfo(GemfireInfo gemfireInfo) {
        this.gemfireInfo = gemfireInfo;
    }
}
