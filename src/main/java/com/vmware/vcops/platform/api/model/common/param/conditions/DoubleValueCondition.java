package com.vmware.vcops.platform.api.model.common.param.conditions;

public class DoubleValueCondition implements java.io.Serializable {
}
