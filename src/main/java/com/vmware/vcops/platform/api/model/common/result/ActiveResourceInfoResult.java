package com.vmware.vcops.platform.api.model.common.result;

public class ActiveResourceInfoResult implements java.io.Serializable {
}
