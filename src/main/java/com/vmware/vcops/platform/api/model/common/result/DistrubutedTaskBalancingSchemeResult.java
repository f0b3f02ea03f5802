package com.vmware.vcops.platform.api.model.common.result;

public class DistrubutedTaskBalancingSchemeResult implements java.io.Serializable {
}
