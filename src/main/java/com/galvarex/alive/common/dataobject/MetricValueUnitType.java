package com.galvarex.alive.common.dataobject;

/**
 * How an offset on a metric value is given: as an absolute amount or as a percent of the value.
 */
public enum MetricValueUnitType {
    ABSOLUTE, PERCENT
}
