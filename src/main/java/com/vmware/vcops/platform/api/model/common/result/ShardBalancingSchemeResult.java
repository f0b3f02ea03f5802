package com.vmware.vcops.platform.api.model.common.result;

public class ShardBalancingSchemeResult implements java.io.Serializable {
}
