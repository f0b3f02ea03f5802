package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import java.io.Serializable;

public class PackageItem implements Serializable {
}
