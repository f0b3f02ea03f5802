package com.vmware.vcops.platform.api.model.common.customgroup.rule;

public class RelationshipRule implements java.io.Serializable {
}
