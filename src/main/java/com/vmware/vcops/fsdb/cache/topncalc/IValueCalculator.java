package com.vmware.vcops.fsdb.cache.topncalc;

/**
 * A value calculator based on several steps' value.
 */
public interface IValueCalculator {
    /**
     * Calculate the value for the steps available
     * @return calculated value
     */
    public double calculateValue();

}
