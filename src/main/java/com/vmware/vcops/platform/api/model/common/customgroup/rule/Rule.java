package com.vmware.vcops.platform.api.model.common.customgroup.rule;

public class Rule implements java.io.Serializable {
}
