package com.vmware.vcops.platform.api.model.schedule;

import com.vmware.vcops.platform.api.PlatformResult;

public class ScheduleBaseResult extends PlatformResult {
}
