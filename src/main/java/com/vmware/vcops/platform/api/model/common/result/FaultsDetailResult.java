package com.vmware.vcops.platform.api.model.common.result;

public class FaultsDetailResult implements java.io.Serializable {
}
