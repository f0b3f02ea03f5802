package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

public class ResourceAlarmDuration implements Serializable {
}
