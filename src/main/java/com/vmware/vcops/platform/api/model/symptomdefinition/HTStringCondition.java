package com.vmware.vcops.platform.api.model.symptomdefinition;

public class HTStringCondition extends Condition {
}
