package com.vmware.vcops.platform.api.model.placement;

/** Whether the workload of a container's members is spread evenly enough. */
public enum BalanceStatus {
    BALANCED,
    UNBALANCED
}
