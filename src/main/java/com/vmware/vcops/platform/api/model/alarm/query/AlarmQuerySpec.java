package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

public class AlarmQuerySpec implements Serializable {
}
