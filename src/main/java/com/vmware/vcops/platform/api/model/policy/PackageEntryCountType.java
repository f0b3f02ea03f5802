/*
 * The four tallies of package entries: enabled or disabled, in total or set manually.
 */
package com.vmware.vcops.platform.api.model.policy;

public enum PackageEntryCountType {
    TOTAL_ENABLED_COUNT,
    TOTAL_DISABLED_COUNT,
    MANUAL_ENABLED_COUNT,
    MANUAL_DISABLED_COUNT
}
