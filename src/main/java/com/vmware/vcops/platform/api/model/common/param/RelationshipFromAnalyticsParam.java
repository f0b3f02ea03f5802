package com.vmware.vcops.platform.api.model.common.param;

public class RelationshipFromAnalyticsParam implements java.io.Serializable {
}
