package com.vmware.vcops.platform.api.model.action;

import java.io.Serializable;

public class ActionSchedule implements Serializable {
}
