package com.vmware.vcops.platform.api.model.common.customgroup.rule;

public class RuleGroup implements java.io.Serializable {
}
