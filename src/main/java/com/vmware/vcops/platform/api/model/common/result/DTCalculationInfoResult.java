package com.vmware.vcops.platform.api.model.common.result;

public class DTCalculationInfoResult implements java.io.Serializable {
}
