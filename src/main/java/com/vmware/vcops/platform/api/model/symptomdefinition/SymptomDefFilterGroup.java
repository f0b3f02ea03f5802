package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

public class SymptomDefFilterGroup implements IFilter {
}
