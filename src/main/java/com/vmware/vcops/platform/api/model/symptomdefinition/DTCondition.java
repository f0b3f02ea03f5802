package com.vmware.vcops.platform.api.model.symptomdefinition;

public class DTCondition extends Condition {
}
