package com.vmware.vcops.platform.api.model.symptomdefinition;

public class CompositeCondition extends Condition {
}
