package com.vmware.vcops.platform.api.model.common.result;

public class RebalanceProgressResult implements java.io.Serializable {
}
