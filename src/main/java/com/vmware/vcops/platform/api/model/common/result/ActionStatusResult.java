package com.vmware.vcops.platform.api.model.common.result;

public class ActionStatusResult implements java.io.Serializable {
}
