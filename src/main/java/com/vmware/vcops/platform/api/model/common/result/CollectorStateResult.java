package com.vmware.vcops.platform.api.model.common.result;

public class CollectorStateResult implements java.io.Serializable {
}
