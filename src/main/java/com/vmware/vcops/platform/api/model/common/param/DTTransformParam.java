package com.vmware.vcops.platform.api.model.common.param;

public class DTTransformParam implements java.io.Serializable {
}
