package com.vmware.vcops.platform.api.model.alertdefinition;

import com.vmware.vcops.platform.api.PlatformResult;

public class AlertDefinitionResult extends PlatformResult {
}
