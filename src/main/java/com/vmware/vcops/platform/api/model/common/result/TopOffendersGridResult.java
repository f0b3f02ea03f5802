package com.vmware.vcops.platform.api.model.common.result;

public class TopOffendersGridResult implements java.io.Serializable {
}
