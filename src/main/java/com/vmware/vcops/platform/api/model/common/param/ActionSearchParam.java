package com.vmware.vcops.platform.api.model.common.param;

public class ActionSearchParam implements java.io.Serializable {
}
