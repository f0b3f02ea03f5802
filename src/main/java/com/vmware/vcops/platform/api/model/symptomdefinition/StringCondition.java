package com.vmware.vcops.platform.api.model.symptomdefinition;

public class StringCondition extends Condition {
}
