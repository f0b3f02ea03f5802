package com.vmware.vcops.analytics.statsprovider.impl;

/**
 * Contains the types of filters:
 *  <ul>
 *  <li>AVG_TRANSFORM_STDDEV_FILTER - AverageTranformStdDevFilter. Enable capacity transformation using average values and discarding data based on standard deviation.</li>
 *  <li>MAX_TRANSFORM_THRESHOLD_FILTER - MaxTransformThresholdFilter. Enable capacity transformation using max values and discarding data where the range exceeds a threshold.</li>
 *  </ul>
 */
public enum DTTransformFilterType {
    /**
     * These names are compared case-sensitively with the configured filter type name. Any other
     * name is treated as MAX_TRANSFORM_THRESHOLD_FILTER.
     */
    AVG_TRANSFORM_STDDEV_FILTER ("AVG_TRANSFORM_STDDEV_FILTER"),
    MAX_TRANSFORM_THRESHOLD_FILTER ("MAX_TRANSFORM_THRESHOLD_FILTER"),
    ;

    private String name;

    private DTTransformFilterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
