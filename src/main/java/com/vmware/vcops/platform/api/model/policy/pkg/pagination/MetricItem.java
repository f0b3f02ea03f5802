package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public class MetricItem extends PackageItem {
}
