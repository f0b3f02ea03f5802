package com.vmware.vcops.platform.api.model.common.result;

public class AvailableResources implements java.io.Serializable {
}
