package com.vmware.vcops.platform.api.model.symptomdefinition;

public class MessageEventCondition extends Condition {
}
