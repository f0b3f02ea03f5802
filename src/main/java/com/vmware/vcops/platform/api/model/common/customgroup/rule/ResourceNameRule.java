package com.vmware.vcops.platform.api.model.common.customgroup.rule;

public class ResourceNameRule implements java.io.Serializable {
}
