package com.vmware.vcops.platform.api.model.common.param;

public class ApplicableSubBadgesParam implements java.io.Serializable {
}
