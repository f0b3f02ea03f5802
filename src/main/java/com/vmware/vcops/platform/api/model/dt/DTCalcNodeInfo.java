package com.vmware.vcops.platform.api.model.dt;

import java.io.Serializable;

public class DTCalcNodeInfo implements Serializable {
}
