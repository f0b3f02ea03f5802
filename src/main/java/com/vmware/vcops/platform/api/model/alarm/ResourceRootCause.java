package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

public class ResourceRootCause implements Serializable {
}
