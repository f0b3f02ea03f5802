package com.vmware.vcops.platform.api.model.common.param;

public class ActionableAdapterKindParam implements java.io.Serializable {
}
