package com.vmware.vcops.platform.api.model.common.result;

public class FsdbRedundancyZones implements java.io.Serializable {
}
