package com.vmware.vcops.platform.api.model.common.param;

public class ActiveResourceInfoParam implements java.io.Serializable {
}
