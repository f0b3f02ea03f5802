package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;

public class PackageElement extends PolicyElementBase {
}
