package com.vmware.vcops.platform.api.model.common.result;

public class RelationshipCacheResult implements java.io.Serializable {
}
