package com.vmware.vcops.platform.api.model.common.result;

public class VcopsHealth implements java.io.Serializable {
}
