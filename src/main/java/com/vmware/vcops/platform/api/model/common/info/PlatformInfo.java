package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.api.PlatformResult;

public class PlatformInfo extends PlatformResult {
}
