package com.vmware.vcops.platform.api.model.common;

public class ActionStatusInfo implements java.io.Serializable {
}
