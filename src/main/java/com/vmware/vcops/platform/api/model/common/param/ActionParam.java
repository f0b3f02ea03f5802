package com.vmware.vcops.platform.api.model.common.param;

public class ActionParam implements java.io.Serializable {
}
