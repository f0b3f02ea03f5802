package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public class CustomProfileItem extends PackageItem {
}
