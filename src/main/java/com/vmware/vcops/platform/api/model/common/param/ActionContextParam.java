package com.vmware.vcops.platform.api.model.common.param;

public class ActionContextParam implements java.io.Serializable {
}
