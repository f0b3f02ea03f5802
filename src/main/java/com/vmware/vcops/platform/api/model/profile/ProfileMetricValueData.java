package com.vmware.vcops.platform.api.model.profile;

import java.io.Serializable;

public class ProfileMetricValueData implements Serializable {
}
