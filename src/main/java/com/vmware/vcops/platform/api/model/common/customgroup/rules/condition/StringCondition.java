package com.vmware.vcops.platform.api.model.common.customgroup.rules.condition;

public class StringCondition implements java.io.Serializable {
}
