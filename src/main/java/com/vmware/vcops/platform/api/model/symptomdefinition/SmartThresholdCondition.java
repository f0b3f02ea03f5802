package com.vmware.vcops.platform.api.model.symptomdefinition;

public class SmartThresholdCondition extends Condition {
}
