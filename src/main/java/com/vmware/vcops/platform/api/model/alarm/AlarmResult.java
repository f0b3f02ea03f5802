package com.vmware.vcops.platform.api.model.alarm;

import com.vmware.vcops.platform.api.PlatformResult;

public class AlarmResult extends PlatformResult {
}
