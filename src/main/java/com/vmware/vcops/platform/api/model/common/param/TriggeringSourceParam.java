package com.vmware.vcops.platform.api.model.common.param;

public class TriggeringSourceParam implements java.io.Serializable {
}
