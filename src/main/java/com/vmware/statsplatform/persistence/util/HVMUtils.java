package com.vmware.statsplatform.persistence.util;

/**
 * Process-wide flag of historic view mode, set from the analytics configuration.
 */
public class HVMUtils {

    public static volatile boolean isHistoricViewModeEnabled;
}
