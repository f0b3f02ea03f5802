package com.vmware.vcops.platform.api.model.placement;

public enum BalanceStatus {
}
