package com.vmware.vcops.platform.api.model.symptomdefinition;

public class MetricEventCondition extends Condition {
}
