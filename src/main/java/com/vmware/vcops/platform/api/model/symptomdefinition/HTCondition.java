package com.vmware.vcops.platform.api.model.symptomdefinition;

public class HTCondition extends Condition {
}
