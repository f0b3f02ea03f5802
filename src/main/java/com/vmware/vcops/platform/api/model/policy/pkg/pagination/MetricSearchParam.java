package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public class MetricSearchParam extends PackageSearchParam {
}
