package com.vmware.vcops.platform.api.model.common.result;

public class NotificationPluginResult implements java.io.Serializable {
}
