package com.vmware.statsplatform.persistence.plugin;

public class NotificationRuleData {
}
