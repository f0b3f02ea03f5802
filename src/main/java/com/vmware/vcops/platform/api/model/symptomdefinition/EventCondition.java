package com.vmware.vcops.platform.api.model.symptomdefinition;

public class EventCondition extends Condition {
}
