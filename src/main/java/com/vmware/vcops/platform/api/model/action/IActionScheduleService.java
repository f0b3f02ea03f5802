package com.vmware.vcops.platform.api.model.action;

public interface IActionScheduleService {
}
