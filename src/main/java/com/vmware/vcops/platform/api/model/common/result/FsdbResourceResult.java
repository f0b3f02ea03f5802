package com.vmware.vcops.platform.api.model.common.result;

public class FsdbResourceResult implements java.io.Serializable {
}
