package com.vmware.vcops.platform.api.model.common.result;

public class DataPointMapResult implements java.io.Serializable {
}
