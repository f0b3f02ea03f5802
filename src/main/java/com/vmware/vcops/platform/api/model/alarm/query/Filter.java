package com.vmware.vcops.platform.api.model.alarm.query;

public class Filter implements IFilter {
}
