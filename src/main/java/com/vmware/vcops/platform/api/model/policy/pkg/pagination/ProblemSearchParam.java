package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public class ProblemSearchParam extends PackageSearchParam {
}
