package com.vmware.vcops.platform.api.model.common.param;

public class ActionStatusSearchParam implements java.io.Serializable {
}
