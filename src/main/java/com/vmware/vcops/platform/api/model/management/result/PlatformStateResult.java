package com.vmware.vcops.platform.api.model.management.result;

import com.vmware.vcops.platform.api.PlatformResult;

public class PlatformStateResult extends PlatformResult {
}
