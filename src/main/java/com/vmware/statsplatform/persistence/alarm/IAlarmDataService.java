package com.vmware.statsplatform.persistence.alarm;

public interface IAlarmDataService {
}
