/*
 * One query method: alarms matching an AlarmSearchParam come back as an AlarmResult.
 */
package com.vmware.vcops.platform.common.controller;

import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmSearchParam;

/**
 * Query API of the controller.
 */
public interface IControllerApi {

    AlarmResult queryAlarms(AlarmSearchParam param);
}
