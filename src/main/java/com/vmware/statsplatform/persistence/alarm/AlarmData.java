package com.vmware.statsplatform.persistence.alarm;

public class AlarmData {
}
