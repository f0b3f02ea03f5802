package com.vmware.vcops.platform.api.model.statistics;

import java.io.Serializable;

public class TrendResult implements Serializable {
}
