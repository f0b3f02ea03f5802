package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

public class AlertDefFilterGroup implements IFilter {
}
