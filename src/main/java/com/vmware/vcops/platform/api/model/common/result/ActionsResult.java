package com.vmware.vcops.platform.api.model.common.result;

public class ActionsResult implements java.io.Serializable {
}
