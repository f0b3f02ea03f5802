package com.vmware.vcops.platform.api.model.common.result;

public class RemoveShardProgressResult implements java.io.Serializable {
}
