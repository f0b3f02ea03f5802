package com.vmware.vcops.platform.api.model.common.result;

public class Resources implements java.io.Serializable {
}
