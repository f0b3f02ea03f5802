package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * The kinds of data that can be counted per resource.
 */
public class DataCountsParam implements Serializable {

    private static final long serialVersionUID = 4027731564805121963L;

    public enum DataTypeEnum {
        /** Metrics that receive data. */
        METRICS_COLLECTING,
        /** Metrics that the policies configure for collection. */
        METRICS_CONFIGURED,
        /** Super metrics. */
        METRICS_SUPER_METRIC,
        /** Metrics that the analytics generate itself. */
        METRICS_VCOPS_GENERATED
    }
}
