package com.vmware.vcops.platform.api.model.common.result;

public class ForwardDataInfoResult implements java.io.Serializable {
}
