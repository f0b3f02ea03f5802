package com.vmware.vcops.platform.api.model.symptomdefinition;

public class FaultCondition extends Condition {
}
