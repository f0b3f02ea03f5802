package com.vmware.vcops.platform.api.model.symptomdefinition;

public class PropertyCondition extends Condition {
}
