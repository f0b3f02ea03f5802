package com.vmware.statsplatform.persistence.plugin;

public interface INotificationRuleDataService {
}
