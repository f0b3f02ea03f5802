package com.vmware.vcops.platform.api.model.placement.rebalance;

import java.io.Serializable;

public class RebalanceInput implements Serializable {
}
