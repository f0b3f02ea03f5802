package com.vmware.vcops.platform.common;

/**
 * How the samples of a metric are combined into one per roll-up interval; NONE keeps the raw
 * samples.
 */
public enum RollUpType {
   NONE, AVG, SUM, MIN, MAX, COUNT, LATEST
}
