package com.vmware.vcops.platform.api.model.common.result;

public class ApplicableSubBadges implements java.io.Serializable {
}
