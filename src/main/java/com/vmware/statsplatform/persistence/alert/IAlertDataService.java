package com.vmware.statsplatform.persistence.alert;

public interface IAlertDataService {
}
