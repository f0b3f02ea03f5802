package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public class SymptomItem extends PackageItem {
}
