package com.vmware.vcops.platform.api.model.policy.pkg;

import java.io.Serializable;

public class PackageEntry implements Serializable {
}
