package com.vmware.vcops.platform.api.model.alarm.query;

public enum AlertField {
}
