package com.vmware.vcops.platform.api.model.profile;

import com.vmware.vcops.platform.api.PlatformResult;

public class CapacityCustomProfileResult extends PlatformResult {
}
