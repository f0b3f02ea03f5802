package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

public class NonTriggeredSymptom implements Serializable {
}
