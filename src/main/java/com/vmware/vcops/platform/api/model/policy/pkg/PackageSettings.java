package com.vmware.vcops.platform.api.model.policy.pkg;

import java.io.Serializable;

public class PackageSettings implements Serializable {
}
