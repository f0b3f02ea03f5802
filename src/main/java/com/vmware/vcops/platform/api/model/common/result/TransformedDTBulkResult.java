package com.vmware.vcops.platform.api.model.common.result;

public class TransformedDTBulkResult implements java.io.Serializable {
}
