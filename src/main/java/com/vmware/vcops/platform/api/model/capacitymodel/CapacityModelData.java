package com.vmware.vcops.platform.api.model.capacitymodel;

import java.io.Serializable;

public class CapacityModelData implements Serializable {
}
