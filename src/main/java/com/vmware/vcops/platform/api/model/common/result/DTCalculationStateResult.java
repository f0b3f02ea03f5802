package com.vmware.vcops.platform.api.model.common.result;

public class DTCalculationStateResult implements java.io.Serializable {
}
